package cp.utility.momUtility;

import java.util.zip.CRC32;

public class Crc32 {
	
	/**
	 * @param dati byte[] di cui calcolare CRC32.
	 * @return CRC32.
	 */
	public static Long calculateCrc32(byte[] dati) {
		CRC32 checksum = new CRC32();
		checksum.update(dati);
		// Prints the hex value on every call.
		System.out.println(Long.toHexString(checksum.getValue()));
		return checksum.getValue();
	}
		
	
	
	/**
	 * @param dati byte[] di cui calcolare CRC32.
	 * @return CRC32 in formato esadecimale.
	 */
	public static String calculateHexCrc32 (byte[] dati) {
		CRC32 checksum = new CRC32();
		checksum.update(dati);
		// Long.toHexString drops leading zeros, so the result is 1 to 8 chars, "0" for empty
		// input.
		return Long.toHexString(checksum.getValue());
	}
}

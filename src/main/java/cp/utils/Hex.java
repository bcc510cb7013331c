package cp.utils;

/**
 * Converte array di byte in stringhe esadecimali e viceversa.
 * 
 */
public class Hex {

	private static final char[] CIFRE = "0123456789ABCDEF".toCharArray();

	/**
	 * Converte una stringa esadecimale in array di byte
	 * 
	 * @param hex Stringa esadecimale; con un numero dispari di cifre vale come se avesse uno 0 davanti
	 * @return I byte letti dalla stringa
	 */
	public static byte[] toByteArray(String hex) {
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * Converte l'array di byte in stringa esadecimale maiuscola
	 * 
	 * @param bytes Array di byte
	 * @return Due cifre per byte, ad esempio "466A"
	 */
	public static String toString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(CIFRE[(b >> 4) & 0x0F]).append(CIFRE[b & 0x0F]);
		return sb.toString();
	}

	/**
	 * Converte una porzione dell'array di byte in stringa esadecimale
	 * 
	 * @param bytes Array di byte
	 * @param pos Posizione di partenza
	 * @param len Lunghezza della porzione
	 * @return La stringa esadecimale della porzione
	 */
	public static String toSubstring(byte[] bytes, int pos, int len) {
		return toString(cut(bytes, pos, len));
	}

	/**
	 * @return I byte di a seguiti da quelli di b
	 */
	public static byte[] append(byte[] a, byte[] b) {
		byte[] res = new byte[a.length + b.length];
		System.arraycopy(a, 0, res, 0, a.length);
		System.arraycopy(b, 0, res, a.length, b.length);
		return res;
	}

	/**
	 * @return I len byte a partire da pos
	 */
	public static byte[] cut(byte[] bytes, int pos, int len) {
		byte[] res = new byte[len];
		System.arraycopy(bytes, pos, res, 0, len);
		return res;
	}
}

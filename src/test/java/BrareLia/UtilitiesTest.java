/*
 * Plain JUnit checks, with no Android runtime, of the conversion helpers. They cover packed dates
 * in byte and hex forms, minute counts for date-time strings, parsing of Calypso card replies,
 * CRC-32, and the hex and ASCII forms of byte arrays.
 */
package BrareLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cp.utility.momUtility.Crc32;
import cp.utils.Hex;
import cp.utils.HexASCII;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void packedDatesInByteAndHexForms() {
		// The second argument is the offset of the packed date, so the leading 0x00 is skipped and
		// only 46 6A are read.
		assertEquals("10/03/2015", MomConvertUtility.codificaData(new byte[] { 0x00, 0x46, 0x6A }, 1));
		assertArrayEquals(new byte[] { 0x46, 0x6A }, MomConvertUtility.decodificaData("10/03/2015"));
		assertArrayEquals(new byte[] { 0x46, 0x6A }, MomConvertUtility.retrieveDataFromFileCalypso("10/03/2015"));
		assertEquals("466A", MomConvertUtility.decodificaHexData("10/03/2015"));
		// A month from 8 on keeps its high bit in the first byte.
		assertEquals("5185", MomConvertUtility.decodificaHexData("05/12/2020"));
		assertEquals("05/12/2020", MomConvertUtility.codificaHexData("5185"));
		// An all-zero field does not fail: it gives day 00 of month 00 of 1980.
		assertEquals("00/00/1980", MomConvertUtility.codificaHexData("0000"));
	}

	@Test
	public void minutesFrom2007RoundTrip() {
		// The second gives an odd number of hex digits.
		for (String date : new String[] { "2026-12-17 10:15:00", "2007-03-07 00:05:00" })
			assertEquals(date, MomConvertUtility.decodificaData(MomConvertUtility.codificaData(date)));
		// Only the "yyyy-MM-dd HH:mm:ss" form is accepted; the day-first form must throw.
		assertThrows(IllegalArgumentException.class, () -> MomConvertUtility.codificaData("17/12/2026 10:15"));
	}

	@Test
	public void calypsoResponses() {
		// A reply that is only a two-byte status passes through unchanged.
		assertEquals("6A82", MomConvertUtility.retrieveDataFromApplicationCalypso("6A82"));
		// The expected value is the run of the input counted by the length byte in front of it: 08
		// gives 8 bytes (16 hex digits) here, and 0A gives 10 bytes (20 digits) in the next case.
		assertEquals("315449432E494341", MomConvertUtility.retrieveDataFromApplicationCalypso("6F0A8408315449432E494341A5"));
		assertEquals("315449432E49434130FF", MomConvertUtility.retrieveDataFromApplicationCalypso("6F0C840A315449432E49434130FFA5"));
		assertEquals("6A82", MomConvertUtility.retrieveDataFromDFCalypso("6A82"));
		// The byte at offset 16 decides whether a name is appended: 28 gives "2001 Treviso" and 29
		// the bare "2001", taken from the last two bytes.
		assertEquals("2001 Treviso", MomConvertUtility.retrieveDataFromDFCalypso("00".repeat(16) + "28" + "00".repeat(5) + "2001"));
		assertEquals("2001", MomConvertUtility.retrieveDataFromDFCalypso("00".repeat(16) + "29" + "00".repeat(5) + "2001"));
	}

	@Test
	public void crcAndHexForms() {
		// "123456789" is the standard CRC-32 check input, and cbf43926 is its known check value.
		// The hex form is lowercase, unlike Hex.toString.
		assertEquals("cbf43926", Crc32.calculateHexCrc32("123456789".getBytes()));
		assertEquals(0xCBF43926L, (long) Crc32.calculateCrc32("123456789".getBytes()));
		// "1ab" has an odd length, so it is read as "01ab".
		assertArrayEquals(new byte[] { 0x01, (byte) 0xAB }, Hex.toByteArray("1ab"));
		// Bytes 1 and 2 of "MOM" are 'O' and 'M', which give 4F4D in hex and "OM" as ASCII.
		assertEquals("4F4D", Hex.toSubstring("MOM".getBytes(), 1, 2));
		assertEquals("OM", HexASCII.toSubstring("MOM".getBytes(), 1, 2));
		assertEquals("MOM", HexASCII.toString(Hex.toByteArray("4D4F4D")));
	}
}

package cp.utils;

/**
 * Converte array di byte in stringhe di testo.
 * 
 */
public class HexASCII extends Hex {
	
	/**
	 * Converte l'array di byte in stringa
	 * 
	 * @param bytes Array di byte
	 * @return La stringa ottenuta dai byte
	 */
	public static String toString(byte[] bytes) {
		// Decodes with the platform default charset, not a fixed one.
		return new String(bytes);
	}
	
	/**
	 * Converte una porzione dell'array di byte in stringa
	 * 
	 * @param bytes Array di byte
	 * @param pos Posizione di partenza
	 * @param len Lunghezza della porzione
	 * @return La sottostringa ottenuta dai byte
	 */
	public static String toSubstring(byte[] bytes, int pos, int len) {
		// Only the bytes from Hex.cut(bytes, pos, len) are decoded, with the same charset.
		return new String(cut(bytes,pos,len));
	}
}

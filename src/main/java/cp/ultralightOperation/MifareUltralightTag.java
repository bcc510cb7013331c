package cp.ultralightOperation;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import cp.utils.Hex;

import java.io.IOException;

public class MifareUltralightTag {

	/**
	 * Legge 4 pagine (16 byte) della carta a partire da page.
	 * 
	 * @return I 16 byte letti in esadecimale, null se la carta non si legge
	 */
	public static String readTag(Tag tag, int page) {
		MifareUltralight mf = MifareUltralight.get(tag);
		try {
			mf.connect();
			return Hex.toString(mf.readPages(page));
		} catch (IOException e) {
			return null;
		} finally {
			try {
				mf.close();
			} catch (IOException e) {
			}
		}
	}
}

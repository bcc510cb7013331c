/*
 * Stand-in for a MIFARE Ultralight card on the phone's reader. No card can be had here and
 * Robolectric shadows no MIFARE Ultralight I/O, so this shadow (listed in robolectric.properties for
 * every run) keeps a 64-byte image per card, 16 pages of 4 bytes, keyed by the card's serial number.
 */
package nfccard;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;

import cp.utils.Hex;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(MifareUltralight.class)
public class ShadowMifareUltralight extends ShadowBasicTagTechnology {

	private static final Map<String, byte[]> cards = new ConcurrentHashMap<>();

	@RealObject
	private MifareUltralight realObject;

	/**
	 * Puts the card whose image is given as hex (64 bytes) on the reader.
	 * 
	 * @return the Tag that a tap of that card hands to the app
	 */
	public static Tag putOnReader(String hex) {
		byte[] image = Hex.toByteArray(hex.trim());
		// The serial number is bytes 0-2 and 4-7 of the card: pages 0 and 1 less the check byte.
		byte[] id = Hex.append(Hex.cut(image, 0, 3), Hex.cut(image, 4, 4));
		cards.put(Hex.toString(id), image);
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0);
		nfcA.putByteArray("atqa", new byte[] { 0x44, 0x00 });
		return Tag.createMockTag(id, new int[] { 1 /* NFC_A */, 9 /* MIFARE_ULTRALIGHT */ },
				new Bundle[] { nfcA, new Bundle() }, 0L);
	}

	/** Like the card, reads 4 pages from the given one, wrapping past the last. */
	@Implementation
	protected byte[] readPages(int page) throws IOException {
		byte[] image = image();
		byte[] pages = new byte[16];
		for (int i = 0; i < pages.length; i++)
			pages[i] = image[(page * 4 + i) % image.length];
		return pages;
	}

	@Implementation
	protected void writePage(int page, byte[] data) throws IOException {
		System.arraycopy(data, 0, image(), page * 4, 4);
	}

	private byte[] image() throws IOException {
		if (!isConnected())
			throw new IOException("Not connected");
		byte[] image = cards.get(Hex.toString(realObject.getTag().getId()));
		if (image == null)
			throw new TagLostException("Tag was lost.");
		return image;
	}
}

/*
 * Checks the card helpers of ReadMifareUL under Robolectric, using sample card images placed on a
 * simulated reader. The three dump helpers must each return the whole image. getContratto must
 * answer for a blank card without a session, read a contract once logged in, and fail when the tag
 * cannot be read.
 */
package BrareLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.nfc.Tag;
import android.os.Bundle;

import cp.mommobile.activity.Phone;

import draviTia.TrevisoClient.rest.exceptions.TransactionError;
import draviTia.TrevisoClient.rest.utils.Cookie;

import nfccard.ShadowMifareUltralight;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadMifareULTest {

	@Test
	public void cardHelpersReturnTheWholeCard() throws Exception {
		String card = Phone.card("extraurbano");
		Tag tag = ShadowMifareUltralight.putOnReader(card);
		assertEquals(card, ReadMifareUL.readMifareUl(tag));
		assertEquals(card, ReadMifareUL.dumpDecifratoCarta(tag));
		assertEquals(card, ReadMifareUL.getContrattoMom(tag));
	}

	@Test
	public void getContrattoAsksTheServerOnlyForAContract() throws Exception {
		Phone.server();
		// With the session closed, the blank card must still give the "empty" result, so no server
		// call with a session is needed for it.
		Cookie.closeConnecion();
		assertEquals("true", ReadMifareUL.getContratto(ShadowMifareUltralight.putOnReader(Phone.card("vuota"))).getString("empty"));
		ReadMifareUL.login("guest", "guest");
		assertEquals("07", ReadMifareUL.getContratto(ShadowMifareUltralight.putOnReader(Phone.card("extraurbano"))).getString("cnt1"));
		// A card that leaves the reader aborts the read.
		Tag gone = Tag.createMockTag(new byte[] { 4, 1, 2, 3, 4, 5, 6 }, new int[] { 1, 9 },
				new Bundle[] { new Bundle(), new Bundle() }, 0L);
		try {
			// getContratto must turn the failed read into a TransactionError; returning normally
			// fails the test.
			ReadMifareUL.getContratto(gone);
			fail();
		} catch (TransactionError e) {
		}
	}
}

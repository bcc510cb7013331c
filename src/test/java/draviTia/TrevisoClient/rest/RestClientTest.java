/*
 * Exercises the REST client classes against a SmartServer, with every test starting from the admin
 * login that login() makes. The tests cover session rules, the plain-text and Calypso mapping
 * round trips, a SAM digest session and how a query string is built.
 */
package draviTia.TrevisoClient.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cp.mommobile.activity.Phone;

import draviTia.TrevisoClient.rest.exceptions.SessionExpiredException;
import draviTia.TrevisoClient.rest.exceptions.TransactionError;
import draviTia.TrevisoClient.rest.utils.Cookie;
import draviTia.TrevisoClient.rest.utils.Query;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class RestClientTest {

	private static final String CARD = "04A1B29FC3D4E5F6044800000000000001010000000003F40100010100000000008200005D215F1F5D8F01EA5D8F01EA04B10007000C01590400040049D0EE5F";

	@Before
	public void login() throws Exception {
		Phone.server();
		// Drops any session left by an earlier test, so the login below must open a new one and
		// tests don't share a session.
		Cookie.closeConnecion();
		assertTrue(new MifareulSamClientInterface().postLogin("testadmin", "mom-admin"));
	}

	@Test
	public void loginAndSessionRules() throws Exception {
		assertTrue(Cookie.isAdmin());
		assertFalse(new MifareulSamClientInterface().postLogin("testadmin", "guest"));
		// The server never issued this id, so the next call must be refused, and afterwards the
		// client must hold no open connection and no admin rights.
		Cookie.setSessionId("0BAD");
		try {
			new MifareulSamClientInterface().getInfoMom(CARD);
			fail();
		} catch (SessionExpiredException e) {
			assertFalse(Cookie.isConnectOpen() || Cookie.isAdmin());
		}
	}

	@Test
	public void plainTextGivesTheImage() throws Exception {
		assertEquals(CARD, new JSONObject(new MifareulSamClientInterface().getPlainText(CARD)).getString("plainText"));
	}

	@Test
	public void samSessionAuthenticatesOnlyTheMatchingCardCertificate() throws Exception {
		// 34 hex characters is a 17-byte answer to reset.
		assertEquals(34, new CalypsoSamClientInterface().getATR().length());
		CalypsoSamClientInterface sam = new CalypsoSamClientInterface();
		// 16 hex characters is an 8-byte challenge.
		assertEquals(16, sam.getChallenge("1A2B3C4D").length());
		assertEquals("9000", sam.digestInit("01", "30", "21", "0A1B2C"));
		assertEquals("9000", sam.digestUpdate("00B2014C1D", "1122339000"));
		String certificate = sam.digestClose();
		// A certificate unlike the one digestClose returned is refused with 6988, while the
		// matching one passes with 9000.
		assertEquals("6988", sam.digestAuthenticate("00000000"));
		assertEquals("9000", sam.digestAuthenticate(certificate));
		assertEquals("9000", sam.release());
		// After release the SAM session is gone, so closing its digest again must throw
		// TransactionError.
		try {
			sam.digestClose();
			fail();
		} catch (TransactionError e) {
		}
	}

	@Test
	public void mappingRoundTripsByGetAndPost() throws Exception {
		CalypsoFileMappingInterface mapping = new CalypsoFileMappingInterface();
		JSONObject file = mapping.getCalypsoEncoding("0102AABB", "2001");
		// Decoding by GET and by POST must both give back the bytes that were encoded for file
		// 2001.
		assertEquals("0102AABB", mapping.getCalypsoDecoding(file.toString(), "2001").getString("data"));
		assertEquals("0102AABB", mapping.postCalypsoDecoding(file.toString(), "2001").getString("data"));
	}

	@Test
	public void queryBuiltKeyByKeyStartsWithTheQuestionMark() {
		Query query = new Query();
		query.update("cardSN", "1A2B");
		query.update("mode", "01");
		// Keys keep the order they were added in, joined by & after a leading ?.
		assertEquals("?cardSN=1A2B&mode=01", query.toString());
	}
}

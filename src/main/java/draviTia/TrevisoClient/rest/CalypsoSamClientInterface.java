/*
 * Drives a Calypso SAM session through server calls, each of which reads one string field from the
 * JSON reply. The sessionId field ties the calls together. getChallenge or getATR stores it, and
 * digestInit, digestUpdate, digestClose, digestAuthenticate and release all send it back. If a
 * reply lacks the expected field, getString throws JSONException.
 */
package draviTia.TrevisoClient.rest;

import draviTia.TrevisoClient.rest.exceptions.SessionExpiredException;
import draviTia.TrevisoClient.rest.exceptions.TransactionError;
import draviTia.TrevisoClient.rest.resources.RESOURCES_CALYPSO;
import draviTia.TrevisoClient.rest.utils.Query;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CalypsoSamClientInterface extends RestServiceInterface{
	
	/**
	 * Null until a challenge or ATR reply arrives, so one instance follows one server session at a
	 * time.
	 */
	private String sessionId;
	
	public String getChallenge (String cardSN) throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ("cardSN", cardSN);
		String address = baseAddress + RESOURCES_CALYPSO.CHALLENGE;
		JSONObject jsobj = server.get(address, query);
		// The session id is stored before the challenge is returned, so later digest calls address
		// the same server session.
		sessionId = jsobj.getString("sessionId"); 
		return jsobj.getString("challenge");
	}

	/**
	 * The four arguments are sent as query fields with the same names, together with the stored
	 * session id.
	 */
	public String digestInit (String mode, String certKey, String kif, String cardOpenResult) throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ("mode", mode);
		query.update("certKey", certKey);
		query.update("kif", kif);
		query.update("cardOpenResult", cardOpenResult);
		query.update("sessionId", sessionId);
		String address = baseAddress + RESOURCES_CALYPSO.INIT;
		return server.get(address, query).getString("response");
	}
	
	/**
	 * Sends one card command and the card's reply for that command to the session's digest, and
	 * returns the reply's response field.
	 */
	public String digestUpdate (String cardCommand, String cardResponse) throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ("cardCommand", cardCommand);
		query.update("cardResponse", cardResponse);
		query.update("sessionId", sessionId);
		String address = baseAddress + RESOURCES_CALYPSO.UPDATE; 
		return server.get(address, query).getString("response");
	}
	
	/**
	 * Unlike the other digest steps, this returns the certificate field instead of response.
	 */
	public String digestClose() throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ("sessionId", sessionId);
		String address = baseAddress + RESOURCES_CALYPSO.CLOSURE; 
		return server.get(address, query).getString("certificate");
	}

	public String digestAuthenticate(String cardCertificate) throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ("cardCertificate", cardCertificate);
		query.update("sessionId", sessionId);
		String address = baseAddress + RESOURCES_CALYPSO.AUTHENTICATION;
		return server.get(address, query).getString("response");
	}
	
	public String release() throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ("sessionId", sessionId);
		String address = baseAddress + RESOURCES_CALYPSO.RELEASE;
		System.out.println("Release Sam with Session ID: " + sessionId);
		return server.get(address, query).getString("response");
	}
	
	/**
	 * Sends a query with no fields. Like getChallenge, it replaces sessionId, so calling it later
	 * switches this instance to a new session.
	 */
	public String getATR() throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ();
		String address = baseAddress + RESOURCES_CALYPSO.ATR;
		JSONObject jsobj = server.get(address, query);
		System.out.println("Sam ATR: " + jsobj.getString("ATR"));
		System.out.println("Sam Session ID: " + jsobj.getString("sessionId"));
		sessionId = jsobj.getString("sessionId"); 
		return jsobj.getString("ATR");
	}
	
	public static void main(String[] args) {
	}

}

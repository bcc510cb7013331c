/*
 * Wraps the server's MIFARE Ultralight SAM resources. Cipher text goes to the plain and infoguest
 * resources by GET, and plain text goes to the cipher resource by POST. Login is handed to the
 * shared transaction object. The two GET methods return the whole JSON reply as text, while
 * postCipherText extracts only its cipherText field.
 */
package draviTia.TrevisoClient.rest;

import draviTia.TrevisoClient.rest.exceptions.SessionExpiredException;
import draviTia.TrevisoClient.rest.exceptions.TransactionError;
import draviTia.TrevisoClient.rest.resources.RESOURCES_MIFAREUL;
import draviTia.TrevisoClient.rest.utils.Parameters;
import draviTia.TrevisoClient.rest.utils.Query;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MifareulSamClientInterface extends RestServiceInterface{
	
	public String getPlainText(String cipherText) throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ("cipherText", cipherText);
		String address = baseAddress + RESOURCES_MIFAREUL.PLAINTEXT;
		JSONObject jsobj = server.get(address, query);
		return jsobj.toString();
	}

	public String getInfoMom(String cipherText) throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ("cipherText", cipherText);
		String address = baseAddress + RESOURCES_MIFAREUL.INFOMOM;
		JSONObject jsobj = server.get(address, query);
		return jsobj.toString();
	}
	
	public String postCipherText (String plainText) throws TransactionError, JSONException, SessionExpiredException
	{
		Parameters param = new Parameters (plainText);
		String address = baseAddress + RESOURCES_MIFAREUL.CIPHERTEXT;
		return server.post(address, param).getString("cipherText");
	}
	
	/**
	 * Returns whatever server.login reports for the credentials; unlike the other calls, it does
	 * not declare SessionExpiredException.
	 */
	public boolean postLogin(String username, String password) throws TransactionError, JSONException
	{
		String address = baseAddress + RESOURCES_MIFAREUL.LOGIN;
		return server.login(address, username, password);
	}

}

/*
 * Sends card file data to the server's Calypso encoding and decoding resources and returns the
 * JSON reply. Each method appends the file id to a fixed resource path, joins that to the
 * inherited base address, and hands a query or a body to the shared transaction object. Address
 * and reply are echoed to standard output. Decoding can go by GET, with the JSON in the query, or
 * by POST, with the JSON passed as Parameters.
 */
package draviTia.TrevisoClient.rest;

import draviTia.TrevisoClient.rest.exceptions.SessionExpiredException;
import draviTia.TrevisoClient.rest.exceptions.TransactionError;
import draviTia.TrevisoClient.rest.resources.RESOURCES_CALYPSO;
import draviTia.TrevisoClient.rest.utils.Parameters;
import draviTia.TrevisoClient.rest.utils.Query;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CalypsoFileMappingInterface extends RestServiceInterface{

	public JSONObject getCalypsoEncoding (String bData, String fid) throws JSONException, TransactionError, SessionExpiredException
	{
		Query query = new Query ("data", bData);
		// The mapping constants end in a slash, so fid becomes the last path segment; for example,
		// fid "2001" gives ".../calypso/encoding/2001".
		String resource = RESOURCES_CALYPSO.ENCODING + fid;
		String address = baseAddress + resource;
		System.out.println("Client getCalypsoEncoding: " + address);
		JSONObject jsobj = server.get(address, query);
		System.out.println("Client getCalypsoEncoding: " + jsobj.toString());
		return jsobj;
	}

	public JSONObject getCalypsoDecoding (String jData, String fid) throws JSONException, TransactionError, SessionExpiredException
	{
		// Query does not encode its values, and JSON needs it to reach the server intact.
		Query query = new Query ("data", URLEncoder.encode(jData, StandardCharsets.UTF_8));
		String resource = RESOURCES_CALYPSO.DECODING + fid;
		String address = baseAddress + resource;
		System.out.println("Client getCalypsoDecoding: " + address);
		JSONObject jsobj = server.get(address, query);
		System.out.println("Client getCalypsoDecoding: " + jsobj.toString());
		return jsobj;
	}

	public JSONObject postCalypsoDecoding (String jData, String fid) throws JSONException, TransactionError, SessionExpiredException
	{
		// The JSON goes in as Parameters rather than a Query, so unlike the GET variant it is not
		// URL-encoded here.
		Parameters param = new Parameters (jData);
		String resource = RESOURCES_CALYPSO.DECODING + fid;
		String address = baseAddress + resource;
		System.out.println("Client postCalypsoDecoding: " + address);
		JSONObject jsobj = server.post(address, param);
		System.out.println("Client getCalypsoDecoding: " + jsobj.toString());
		return jsobj;
	}
	
}

/*
 * Sends HTTP requests to the server and keeps the session in the shared Cookie state. login posts
 * the form credentials and, if the reply sets a JSESSIONID cookie, stores that id with the
 * username and password. get and post send the stored id as a cookie on every request and parse
 * the reply body as JSON. A 401 or 403 reply clears the session and raises
 * SessionExpiredException. Any other status than 200, and any IOException, becomes
 * TransactionError.
 */
package draviTia.TrevisoClient.rest.utils;

import draviTia.TrevisoClient.rest.exceptions.SessionExpiredException;
import draviTia.TrevisoClient.rest.exceptions.TransactionError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Chiamate HTTP al server; la sessione aperta dal login viaggia nel cookie JSESSIONID.
 */
public class TransactionAndroid {

	public JSONObject get(String address, Query query) throws JSONException, TransactionError, SessionExpiredException {
		// The query is appended through its string form, with no separator added here.
		return send(address + query, "GET", null);
	}

	public JSONObject post(String address, Parameters parameters) throws JSONException, TransactionError, SessionExpiredException {
		return send(address, "POST", parameters.toString());
	}

	/**
	 * Login a form della servlet: true se il server apre una sessione, false se rifiuta.
	 */
	public boolean login(String address, String username, String password) throws TransactionError {
		try {
			HttpURLConnection con = open(address, "POST");
			// Redirects are not followed, so the status and Set-Cookie read below come from the
			// login reply itself and not from a page it points to.
			con.setInstanceFollowRedirects(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			write(con, "j_username=" + URLEncoder.encode(username, "UTF-8")
					+ "&j_password=" + URLEncoder.encode(password, "UTF-8"));
			int code = con.getResponseCode();
			String cookie = con.getHeaderField("Set-Cookie");
			con.disconnect();
			// A status of 400 or above, or a missing cookie or one for another name, counts as a
			// refusal and leaves the stored session as it was.
			if (code >= 400 || cookie == null || !cookie.startsWith("JSESSIONID="))
				return false;
			// The id ends at the first ';'. For example, "JSESSIONID=AB12; Path=/" stores AB12.
			Cookie.setSessionId(cookie.substring("JSESSIONID=".length()).split(";")[0]);
			Cookie.setUsername(username);
			Cookie.setPassword(password);
			return true;
		} catch (IOException e) {
			throw new TransactionError("Login non riuscito: " + e);
		}
	}

	private JSONObject send(String address, String method, String body) throws JSONException, TransactionError, SessionExpiredException {
		try {
			HttpURLConnection con = open(address, method);
			// The cookie is sent even when no login has happened, carrying whatever
			// Cookie.getSessionId returns.
			con.setRequestProperty("Cookie", "JSESSIONID=" + Cookie.getSessionId());
			if (body != null) {
				con.setRequestProperty("Content-Type", "application/json");
				write(con, body);
			}
			int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
				// La sessione non e' piu' valida: al prossimo tocco della carta si rifa' il login.
				Cookie.closeConnecion();
				throw new SessionExpiredException("Sessione scaduta: " + address);
			}
			if (code != HttpURLConnection.HTTP_OK)
				throw new TransactionError("Risposta " + code + " da " + address);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the body in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			con.disconnect();
			// A body that is not a JSON object throws JSONException to the caller.
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			throw new TransactionError("Errore di comunicazione con " + address + ": " + e);
		}
	}

	private static HttpURLConnection open(String address, String method) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		con.setRequestMethod(method);
		return con;
	}

	private static void write(HttpURLConnection con, String body) throws IOException {
		// Output must be enabled before getOutputStream is called, or the body cannot be written.
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
	}
}

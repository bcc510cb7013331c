/*
 * Stand-in for the card server "SmartServer". The real one fronts a SAM, a hardware security module
 * that holds the keys, and can't be had here; this one ciphers nothing and serves, on a loopback
 * port, the paths of RESOURCES_MIFAREUL and RESOURCES_CALYPSO, each answer computed from the request.
 * Accounts are in stubs/accounts.properties. Run on its own:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=smartserver.SmartServerStub -Dexec.args=8080
 *
 * The stand-in's card layout (MIFARE Ultralight, 16 pages of 4 bytes, the "cipherText" as is):
 *   pages 0-3, the card's own: serial number in bytes 0-2 and 4-7, BCC0 3, BCC1 8, internal 9,
 *     LOCK0 10, LOCK1 11, OTP0-OTP3 12-15;
 *   page 4: TC 16, Ver 17, CAC 18, TC2 19;
 *   pages 5-14, the contract, as in LAYOUT below (name, first byte, bytes, form);
 *   page 15: the CRC32 of bytes 20-59.
 * Forms: h hex, n decimal, c contract (its name where NAMES has it, else the code), e price in cents
 * shown in euro with a decimal comma ("0" for none), d 2-byte packed date of MomConvertUtility
 * (dd/MM/yyyy), t minutes since midnight (HH:mm:ss).
 */
package smartserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cp.utility.momUtility.Crc32;
import cp.utils.Hex;

import BrareLia.MomConvertUtility;

import draviTia.TrevisoClient.rest.resources.RESOURCES_CALYPSO;
import draviTia.TrevisoClient.rest.resources.RESOURCES_MIFAREUL;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class SmartServerStub {

	static final String[] LAYOUT = {
		"BCC0 3 1 h", "BCC1 8 1 h", "internal 9 1 h", "LOCK0 10 1 h", "LOCK1 11 1 h",
		"OTP0 12 1 h", "OTP1 13 1 h", "OTP2 14 1 h", "OTP3 15 1 h",
		"TC 16 1 h", "Ver 17 1 h", "CAC 18 1 h", "TC2 19 1 h",
		"RFU04 20 1 h", "AC 21 1 h", "contractCode 22 2 c", "numPasseggeri 24 1 n", "RFU05 25 1 h",
		"locPartenza 26 1 n", "locDestinazione 27 1 n", "nodo1 28 2 n", "nodo2 30 2 n",
		"fascia1 32 2 e", "fascia2 34 2 e", "dataInizioValidita 36 2 d", "dataFineValidita 38 2 d",
		"RFU10 40 2 d", "primaValidazione 42 2 t", "RFU11 44 2 d", "ultimaValidazione 46 2 t",
		"codiceFermata 48 2 n", "codiceLinea 50 2 n", "RFU13 52 1 h", "deviceId 53 1 n",
		"codiceMezzo 54 2 n", "cnt1 56 1 h", "cnt2 57 1 h", "bkcnt1 58 1 h", "bkcnt2 59 1 h",
	};

	static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
	static {
		NAMES.put(1012, "BIGLIETTO URBANO C.S.");
		NAMES.put(1013, "RIC. URBANA 1 CORSA");
		NAMES.put(1044, "CARNET URB. CORSE N.6");
		NAMES.put(2001, "BIGLIETTO EXTRAURBANO");
		NAMES.put(2101, "CARNET EXTRAURBANO CORSE N.10");
	}

	/** The SAM's answer to reset, as the stand-in SAM gives it. */
	static final String ATR = "3B3F9600805A0080C1205017AEC11F8290";

	private final HttpServer http;
	private final Properties accounts = new Properties();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, ByteArrayOutputStream> samSessions = new ConcurrentHashMap<>();
	private final Map<String, String> certificates = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	/** Serves on the loopback port given, or on a free one for 0. */
	public SmartServerStub(int port) throws IOException {
		try (InputStream in = new FileInputStream(System.getProperty("stubs.dir", "stubs") + "/accounts.properties")) {
			accounts.load(in);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/SmartServer/", this::handle);
		http.start();
	}

	/** The address to give the app as its mom.server setting. */
	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		SmartServerStub server = new SmartServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("SmartServer stand-in on " + server.address() + " (-Dmom.server=" + server.address() + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String answer;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = fields(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals(RESOURCES_MIFAREUL.LOGIN)) {
				Map<String, String> form = fields(body);
				String password = accounts.getProperty(form.getOrDefault("j_username", ""));
				if (password == null || password.isEmpty() || !password.equals(form.get("j_password"))) {
					reply(ex, 401, error("Login rifiutato"));
					return;
				}
				String id = fresh(16);
				sessions.add(id);
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/SmartServer");
				reply(ex, 200, new JSONObject().put("username", form.get("j_username")).toString());
				return;
			}
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie == null || !sessions.contains(cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1"))) {
				reply(ex, 401, error("Sessione non valida"));
				return;
			}
			JSONObject a = answer(path, q, body);
			if (a != null)
				answer = a.toString();
			else {
				code = 404;
				answer = error("Risorsa o sessione SAM sconosciuta: " + path);
			}
		} catch (Exception e) {
			code = 400;
			answer = error(e.toString());
		}
		reply(ex, code, answer);
	}

	/** The answer to a request of an open session; null for an unknown path or SAM session. */
	private JSONObject answer(String path, Map<String, String> q, String body) throws Exception {
		JSONObject a = new JSONObject();
		if (path.equals(RESOURCES_MIFAREUL.INFOMOM))
			return decode(Hex.toByteArray(q.get("cipherText")));
		if (path.equals(RESOURCES_MIFAREUL.PLAINTEXT))
			return a.put("plainText", Hex.toString(Hex.toByteArray(q.get("cipherText"))));
		if (path.equals(RESOURCES_MIFAREUL.CIPHERTEXT))
			return a.put("cipherText", Hex.toString(encode(new JSONObject(body))));
		if (path.startsWith(RESOURCES_CALYPSO.ENCODING)) {
			JSONArray bytes = new JSONArray();
			for (byte b : Hex.toByteArray(q.get("data")))
				bytes.put(b & 0xFF);
			return a.put("fid", path.substring(RESOURCES_CALYPSO.ENCODING.length())).put("record", bytes);
		}
		if (path.startsWith(RESOURCES_CALYPSO.DECODING)) {
			JSONObject mapped = new JSONObject(body.isEmpty() ? q.get("data") : body);
			String fid = path.substring(RESOURCES_CALYPSO.DECODING.length());
			if (!fid.equals(mapped.getString("fid")))
				throw new IllegalArgumentException("File " + mapped.getString("fid") + " decoded as " + fid);
			JSONArray bytes = mapped.getJSONArray("record");
			byte[] record = new byte[bytes.length()];
			for (int i = 0; i < record.length; i++)
				record[i] = (byte) bytes.getInt(i);
			return a.put("fid", fid).put("data", Hex.toString(record));
		}
		if (path.equals(RESOURCES_CALYPSO.ATR) || path.equals(RESOURCES_CALYPSO.CHALLENGE)) {
			String id = fresh(8);
			ByteArrayOutputStream digest = new ByteArrayOutputStream();
			samSessions.put(id, digest);
			a.put("sessionId", id);
			if (path.equals(RESOURCES_CALYPSO.ATR))
				return a.put("ATR", ATR);
			String challenge = fresh(8);
			digest.write((q.get("cardSN") + challenge).getBytes(StandardCharsets.UTF_8));
			return a.put("challenge", challenge);
		}
		ByteArrayOutputStream digest = samSessions.get(String.valueOf(q.get("sessionId")));
		if (digest == null)
			return null;
		String response = "9000";
		if (path.equals(RESOURCES_CALYPSO.INIT))
			digest.write((q.get("mode") + q.get("certKey") + q.get("kif") + q.get("cardOpenResult")).getBytes(StandardCharsets.UTF_8));
		else if (path.equals(RESOURCES_CALYPSO.UPDATE))
			digest.write((q.get("cardCommand") + q.get("cardResponse")).getBytes(StandardCharsets.UTF_8));
		else if (path.equals(RESOURCES_CALYPSO.CLOSURE)) {
			// The session's certificate: the first 4 bytes of the SHA-256 of all that was fed.
			String certificate = Hex.toSubstring(MessageDigest.getInstance("SHA-256").digest(digest.toByteArray()), 0, 4);
			certificates.put(q.get("sessionId"), certificate);
			return a.put("certificate", certificate);
		} else if (path.equals(RESOURCES_CALYPSO.AUTHENTICATION))
			// The card signs the same session data, so its certificate must match; else "incorrect signature".
			response = q.get("cardCertificate").equalsIgnoreCase(certificates.getOrDefault(q.get("sessionId"), "")) ? "9000" : "6988";
		else if (path.equals(RESOURCES_CALYPSO.RELEASE)) {
			samSessions.remove(q.get("sessionId"));
			certificates.remove(q.get("sessionId"));
		} else
			return null;
		return a.put("response", response);
	}

	/** The card image's contract, with every key that the app reads. */
	static JSONObject decode(byte[] image) throws Exception {
		JSONObject c = new JSONObject();
		c.put("serialNumber", Hex.toSubstring(image, 0, 3) + Hex.toSubstring(image, 4, 4));
		for (String row : LAYOUT) {
			String[] f = row.split(" ");
			int off = Integer.parseInt(f[1]), len = Integer.parseInt(f[2]);
			int n = 0;
			for (int i = off; i < off + len; i++)
				n = (n << 8) | (image[i] & 0xFF);
			String v;
			switch (f[3]) {
			case "h": v = Hex.toSubstring(image, off, len); break;
			case "c": v = NAMES.getOrDefault(n, "" + n); break;
			case "e": v = n == 0 ? "0" : n / 100 + "," + String.format("%02d", n % 100); break;
			case "d": v = MomConvertUtility.codificaData(image, off); break;
			case "t": v = String.format("%02d:%02d:00", n / 60, n % 60); break;
			default: v = "" + n;
			}
			c.put(f[0], v);
		}
		c.put("crc32", Long.toHexString(Long.parseLong(Hex.toSubstring(image, 60, 4), 16)));
		c.put("crc32Verified", Crc32.calculateHexCrc32(Hex.cut(image, 20, 40)));
		return c;
	}

	/** A 64-byte card image of the contract; a field that is missing or blank gives zeros. */
	static byte[] encode(JSONObject c) throws Exception {
		byte[] image = new byte[64];
		byte[] serial = Hex.toByteArray(c.optString("serialNumber", "").trim() + "00000000000000");
		System.arraycopy(serial, 0, image, 0, 3);
		System.arraycopy(serial, 3, image, 4, 4);
		for (String row : LAYOUT) {
			String[] f = row.split(" ");
			int off = Integer.parseInt(f[1]), len = Integer.parseInt(f[2]);
			String v = c.optString(f[0], "").trim();
			long n = 0;
			if (!v.isEmpty()) {
				switch (f[3]) {
				case "h": n = Long.parseLong(v, 16); break;
				case "c": n = code(v); break;
				case "e":
					String[] euro = (v + ",00").split(",");
					n = Long.parseLong(euro[0]) * 100 + Long.parseLong((euro[1] + "0").substring(0, 2));
					break;
				case "d":
					byte[] d = MomConvertUtility.decodificaData(v);
					n = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
					break;
				case "t": n = Integer.parseInt(v.substring(0, 2)) * 60 + Integer.parseInt(v.substring(3, 5)); break;
				default: n = Long.parseLong(v);
				}
			}
			for (int i = off + len - 1; i >= off; i--, n >>= 8)
				image[i] = (byte) n;
		}
		long crc = Crc32.calculateCrc32(Hex.cut(image, 20, 40));
		for (int i = 63; i >= 60; i--, crc >>= 8)
			image[i] = (byte) crc;
		return image;
	}

	/** The code of a contract given by its name or by its code. */
	private static long code(String contract) {
		for (Map.Entry<Integer, String> e : NAMES.entrySet())
			if (e.getValue().equals(contract))
				return e.getKey();
		return Long.parseLong(contract);
	}

	private static String error(String message) {
		return "{\"error\":" + JSONObject.quote(message) + "}";
	}

	private String fresh(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Hex.toString(b);
	}

	private static Map<String, String> fields(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty())
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return fields;
	}

	private static void reply(HttpExchange ex, int code, String answer) throws IOException {
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

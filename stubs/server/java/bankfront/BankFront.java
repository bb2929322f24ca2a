/*
 * Stand-in for the bank's front server (the plug-in's https://epay.example/... address). A small working
 * replacement: it reads its merchant, orders and members from stubs/server/bankfront.json, decrypts each request
 * with the message encryption the plug-in uses, routes on the service named in the address, answers from its data
 * and the request, keeps changes in memory and encrypts its reply. SMS codes it sends are written to its log.
 * Start: BankFront [port] [keystore] (README); tests start it in-process with BankFront.start().
 */
package bankfront;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class BankFront {

	/** One service of the bank front: gets the request's msgreq and answers the whole reply object. */
	public interface Service {
		JSONObject handle(BankFront front, JSONObject msgreq) throws Exception;
	}

	public static final String DATA_FILE = "stubs/server/bankfront.json";

	public final JSONObject data;
	final Map<String, Service> services = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	/** password keys issued, by their id */
	final Map<String, String> passwordKeys = new HashMap<>();
	/** SMS codes sent, by phone number or card number */
	public final Map<String, String> smsCodes = new HashMap<>();
	private HttpsServer server;
	private final byte[] key;
	private final byte[] iv;

	public BankFront(JSONObject data) throws Exception {
		this.data = data;
		JSONObject merchant = data.getJSONObject("merchant");
		key = block(merchant.getString("secretKey"));
		iv = block(merchant.getString("iv"));
		PayServices.register(this);
		CardServices.register(this);
		PointsServices.register(this);
		ELoanServices.register(this);
	}

	public static BankFront start() throws Exception {
		return start(443, System.getProperty("bankfront.keystore", "target/tls/bankfront.p12"));
	}

	public static BankFront start(int port, String keystore) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
		BankFront front = new BankFront(new JSONObject(text));
		front.listen(port, keystore);
		return front;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		start(port, args.length > 1 ? args[1] : "target/tls/bankfront.p12");
		System.out.println("bank front listening on 127.0.0.1:" + port);
	}

	void register(String service, Service handler) {
		services.put(service, handler);
	}

	private void listen(int port, String keystore) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::exchange);
		server.createContext("/logo/", PointsServices::logo);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void exchange(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod())) {
				page(ex, path);
				return;
			}
			String service = path.substring(path.lastIndexOf('/') + 1);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(body);
			String request = crypt(Cipher.DECRYPT_MODE, body.toString(StandardCharsets.UTF_8));
			log("request " + service + ": " + request);
			String reply = answer(service, new JSONObject(request)).toString();
			log("reply " + service + ": " + reply);
			byte[] out = new JSONObject().put("msg", crypt(Cipher.ENCRYPT_MODE, reply)).toString()
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			log("failed: " + e);
			try {
				// as a gateway does: an error page, not JSON
				byte[] out = ("<html><body>500 Internal Server Error</body></html>").getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				ex.sendResponseHeaders(500, out.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** The bank's web pages that the plug-in opens (terms, e-loan), from the data file's "pages". */
	private void page(HttpExchange ex, String path) throws Exception {
		String html = data.optJSONObject("pages") == null ? null : data.getJSONObject("pages").optString(path, null);
		log("page " + path);
		if (html == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] out = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Answers one decrypted request: {"xxxReqMsg":{"msghead":...,"msgreq":...}}. */
	synchronized JSONObject answer(String service, JSONObject request) throws Exception {
		Service handler = services.get(service);
		if (handler == null) {
			throw new IllegalArgumentException("unknown service " + service);
		}
		String reqName = request.keys().next();
		JSONObject msgreq = request.getJSONObject(reqName).optJSONObject("msgreq");
		return handler.handle(this, msgreq == null ? new JSONObject() : msgreq);
	}

	/** {"<name>":{"msgrsp":msgrsp}} */
	static JSONObject reply(String name, JSONObject msgrsp) throws Exception {
		return new JSONObject().put(name, new JSONObject().put("msgrsp", msgrsp));
	}

	/** msgrsp with retcode and retshow */
	static JSONObject rsp(String retcode, String retshow) throws Exception {
		return new JSONObject().put("retcode", retcode).put("retshow", retshow);
	}

	/** Decrypts a password typed in the plug-in's password field, under the key issued with that id. */
	String password(String keyId, String ciphertext) {
		String cipherKey = passwordKeys.get(keyId);
		if (cipherKey == null || ciphertext == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(block(cipherKey), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** A random string of digits or letters. */
	String randomString(int length, String alphabet) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	/** Generates an SMS code for a phone (or card) and writes it to the log, as if sent. */
	String sendSms(String to) {
		String code = randomString(6, "0123456789");
		smsCodes.put(to, code);
		log("SMS to " + to + ": " + code);
		return code;
	}

	static void log(String line) {
		System.out.println("[bankfront] " + line);
	}

	private String crypt(int mode, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	static byte[] block(String value) {
		byte[] block = new byte[16];
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, block, 0, Math.min(bytes.length, 16));
		return block;
	}
}

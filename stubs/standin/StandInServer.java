// Stand-in server: answers on this machine (ports 80 and 443) for the outside hosts that the app and the SDK call.
// stubs/hosts points those names here; each host's service is a handler in SERVICES.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	/** Host name -> the service that answers for it. */
	static final Map<String, HttpHandler> SERVICES = new HashMap<>();

	static {
		AdServer.register(SERVICES);
	}

	private static boolean started;

	private StandInServer() {
	}

	static {
		try {
			HttpHandler grocer = new GrocerApi(), flyers = new FlyerService();
			for (String host : new String[] { "api.grocer.example", "staging-api.grocer.example", "dev-api.grocer.example" }) {
				SERVICES.put(host, grocer);
			}
			SERVICES.put("aisle411.grocer.example", new Aisle411Search());
			SERVICES.put("emailvalidation.grocer.example", new EmailValidation());
			SERVICES.put("www.flyertown.ca", flyers);
			SERVICES.put("www.flyertown.com", flyers);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Starts both listeners once per JVM. The key store is the one the build makes (property standin.keystore). */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		HttpHandler dispatch = StandInServer::dispatch;
		HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
		http.createContext("/", dispatch);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", dispatch);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		started = true;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in server listening on 80 and 443");
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		HttpHandler service = SERVICES.get(host);
		try {
			if (service == null) {
				send(ex, 404, "text/plain", "no stand-in for " + host);
			} else {
				service.handle(ex);
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The query string's and, for a form post, the body's parameters. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		parse(ex.getRequestURI().getRawQuery(), params);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(body(ex), params);
		}
		return params;
	}

	private static void parse(String encoded, Map<String, String> into) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Bodies read so far (an exchange's attributes are its context's, shared by all its requests). */
	private static final Map<HttpExchange, String> BODIES = Collections.synchronizedMap(new WeakHashMap<>());

	/** The request body as text; read once. */
	public static String body(HttpExchange ex) throws IOException {
		String read = BODIES.get(ex);
		if (read == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(out);
			read = out.toString(StandardCharsets.UTF_8);
			BODIES.put(ex, read);
		}
		return read;
	}

	/** A data file of stubs/standin/data. */
	public static String data(String name) throws IOException {
		return new String(Files.readAllBytes(new File("stubs/standin/data", name).toPath()), StandardCharsets.UTF_8);
	}

	public static void send(HttpExchange ex, int status, String contentType, String text) throws IOException {
		send(ex, status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

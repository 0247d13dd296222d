// Stand-in server for the outside services the code calls (catalogue, image proxy, stat hits,
// Instapaper, Read It Later, Twitter's REST calls, the arnage core download, Capptain discovery),
// for the tests and the local start. It runs on the JDK's own HTTP server: http on 127.0.0.1:80 and
// https on 127.0.0.1:443. The code's host names reach it through -Djdk.net.hosts.file=stubs/hosts.
// Every answer is computed from the request and the data files in stubs/server/data/.
//
// The https side uses the key in the JVM's trust store (javax.net.ssl.trustStore, password
// javax.net.ssl.trustStorePassword, default "changeit"), made at build time with this one command:
//
//   keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650
//     -dname "CN=stub server" -ext "SAN=dns:localhost,dns:www.instapaper.com,dns:readitlaterlist.com,dns:api.twitter.com,dns:api.prod.capptain.com,dns:cdn.updates.example,dns:sandbox.updates.example,ip:127.0.0.1"
//     -storetype JKS -keystore target/stubserver.jks -storepass changeit -keypass changeit
//
// then -Djavax.net.ssl.trustStore=target/stubserver.jks. JKS, not PKCS12: the JDK trusts the
// certificate of a JKS key entry, while a PKCS12 store would need a second, trusted-certificate entry.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stub server. Tests call {@link #start()} in-process and read {@link #hits()}; the local start
 * runs {@link #main(String[])}.
 */
public final class StubServer {

	public static final String DATA_DIR = "stubs/server/data";

	private static final Set<String> CATALOGUE_HOSTS = Set.of("catalog.example", "api.example",
			"cat.example", "cat.service.example", "cat.quizservice.example", "localhost", "127.0.0.1");
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME
			.withZone(ZoneOffset.UTC);

	private static StubServer running;

	private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
	private final List<String> saved = Collections.synchronizedList(new ArrayList<>());
	private final Catalogue catalogue;
	private final Accounts accounts;
	private final ExecutorService executor;
	private HttpServer http;
	private HttpsServer https;

	private StubServer() throws IOException {
		catalogue = new Catalogue(Paths.get(DATA_DIR));
		accounts = new Accounts(Paths.get(DATA_DIR), saved);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stub-server");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Starts the server once per JVM and returns the running instance.
	 */
	public static synchronized StubServer start() {
		if (running == null) {
			System.setProperty("java.awt.headless", "true");
			try {
				StubServer server = new StubServer();
				server.listen();
				running = server;
			} catch (IOException e) {
				throw new UncheckedIOException("stub server: cannot start", e);
			}
		}
		return running;
	}

	public static void main(String[] args) throws InterruptedException {
		StubServer server = start();
		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop();
			stopped.countDown();
		}));
		System.out.println("stub server: listening on 127.0.0.1:80"
				+ (server.https != null ? " and 127.0.0.1:443" : ""));
		stopped.await();
	}

	public void stop() {
		synchronized (StubServer.class) {
			if (http != null)
				http.stop(0);
			if (https != null)
				https.stop(0);
			http = null;
			https = null;
			executor.shutdownNow();
			if (running == this)
				running = null;
		}
	}

	/**
	 * Each request received, in order: method, full URI and, when there is one, the body, separated
	 * by spaces.
	 */
	public List<String> hits() {
		synchronized (hits) {
			return new ArrayList<>(hits);
		}
	}

	/**
	 * The hits whose text contains the given part.
	 */
	public List<String> hits(String part) {
		List<String> found = new ArrayList<>();
		for (String hit : hits())
			if (hit.contains(part))
				found.add(hit);
		return found;
	}

	/**
	 * What the services stored: "instapaper user url title", "readitlater user url title" and
	 * "twitter screen_name id status".
	 */
	public List<String> saved() {
		synchronized (saved) {
			return new ArrayList<>(saved);
		}
	}

	/**
	 * Forgets the hits and what the services stored.
	 */
	public void clearHits() {
		hits.clear();
		saved.clear();
	}

	private void listen() throws IOException {
		InetSocketAddress local = new InetSocketAddress("127.0.0.1", 80);
		http = HttpServer.create(local, 50);
		http.createContext("/", exchange -> handle(exchange, "http"));
		http.setExecutor(executor);
		http.start();

		String store = System.getProperty("javax.net.ssl.trustStore");
		if (store == null || !Files.exists(Paths.get(store))) {
			System.err.println("stub server: no key store (javax.net.ssl.trustStore), https is off");
			return;
		}
		try {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType",
					KeyStore.getDefaultType()));
			try (InputStream in = new FileInputStream(store)) {
				keyStore.load(in, password);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", exchange -> handle(exchange, "https"));
			https.setExecutor(executor);
			https.start();
		} catch (IOException e) {
			stop();
			throw e;
		} catch (Exception e) {
			stop();
			throw new IOException("stub server: bad key store " + store, e);
		}
	}

	private void handle(HttpExchange exchange, String scheme) {
		try {
			Request request = new Request(exchange, scheme);
			hits.add(request.method + " " + request.uri + (request.body.isEmpty() ? "" : " " + request.body));
			dispatch(request);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Request.send(exchange, 500, "text/plain", ("stub server error: " + e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the client has gone
			}
		} finally {
			exchange.close();
		}
	}

	private void dispatch(Request request) throws IOException {
		String host = request.host;
		String path = request.path;
		if (path.endsWith("image.php")) {
			proxyImage(request);
		} else if (host.equals("images.example") || path.matches("(?i).*\\.(png|jpe?g|gif)")) {
			plainImage(request);
		} else if (host.equals("logi118.xiti.com") && path.equals("/hit.xiti")) {
			statHit(request);
		} else if (host.equals("www.instapaper.com")) {
			accounts.instapaper(request);
		} else if (host.equals("readitlaterlist.com")) {
			accounts.readItLater(request);
		} else if (host.equals("api.twitter.com")) {
			accounts.twitter(request);
		} else if (host.equals("api.prod.capptain.com") && path.equals("/xmpp-disco")) {
			accounts.capptain(request);
		} else if ((host.equals("sandbox.updates.example") || host.equals("cdn.updates.example"))
				&& path.endsWith("/core-library.apk")) {
			arnageCore(request);
		} else if (CATALOGUE_HOSTS.contains(host) && (path.startsWith("/catalogue/") || path.startsWith("/test/"))) {
			catalogue.handle(request);
		} else {
			request.text(404, "not found: " + request.uri);
		}
	}

	/**
	 * image.php?url=...&maxWidth=W&maxHeight=H: a W x H PNG whose colour comes from url. A missing
	 * size takes the other one; no url is a missing image.
	 */
	private void proxyImage(Request request) throws IOException {
		String url = request.param("url");
		if (url.isEmpty()) {
			request.text(404, "no image url");
			return;
		}
		int width = size(request.param("maxWidth"));
		int height = size(request.param("maxHeight"));
		if (width == 0)
			width = height == 0 ? 100 : height;
		if (height == 0)
			height = width;
		request.send(200, "image/png", png(width, height, url));
	}

	private static int size(String value) {
		try {
			return Math.max(0, Math.min(2048, Integer.parseInt(value.trim())));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Any image path: a 96 x 96 PNG whose colour comes from the path.
	 */
	private void plainImage(Request request) throws IOException {
		request.send(200, "image/png", png(96, 96, request.host + request.path));
	}

	static byte[] png(int width, int height, String seed) throws IOException {
		int hash = seed.hashCode();
		Color color = new Color(64 + ((hash >>> 16) & 0x7f), 64 + ((hash >>> 8) & 0x7f), 64 + (hash & 0x7f));
		return encode(width, height, BufferedImage.TYPE_INT_RGB, color.getRGB(), "png");
	}

	private static byte[] encode(int width, int height, int type, int rgb, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, type);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/**
	 * hit.xiti with the site "s" and page "p": a 1 x 1 GIF. The hit itself is in the record.
	 */
	private void statHit(Request request) throws IOException {
		if (request.param("s").isEmpty() || request.param("p").isEmpty()) {
			request.text(400, "a hit needs s and p");
			return;
		}
		request.send(200, "image/gif", encode(1, 1, BufferedImage.TYPE_INT_RGB, Color.WHITE.getRGB(), "gif"));
	}

	/**
	 * The arnage core: the file named by stub.arnage.core, 404 when it is missing, 304 when the
	 * caller already has this version (If-Modified-Since or a "last-modified" parameter) and does
	 * not ask for a rescue.
	 */
	private void arnageCore(Request request) throws IOException {
		Path core = Paths.get(System.getProperty("stub.arnage.core", "target/arnage/stickyads-arnage.apk"));
		if (!Files.isRegularFile(core)) {
			request.text(404, "no core library at " + core);
			return;
		}
		String modified = HTTP_DATE.format(Instant.ofEpochMilli(Files.getLastModifiedTime(core).toMillis()));
		request.answerHeaders.put("Last-Modified", modified);
		String known = request.header("If-Modified-Since");
		if (known.isEmpty())
			known = request.param("last-modified");
		// A 304 needs the caller's date to equal the Last-Modified text exactly. An HTTP server
		// also answers 304 to an If-Modified-Since date later than the file's, but here a later
		// date, or the same date in another format, gets the full file.
		if (modified.equals(known) && !request.param("rescue").equals("true")) {
			request.send(304, null, new byte[0]);
			return;
		}
		request.send(200, "application/vnd.android.package-archive", Files.readAllBytes(core));
	}

	/**
	 * One request: its parts, its parameters (query then form body) and the answer helpers.
	 */
	static final class Request {
		final HttpExchange exchange;
		final String method;
		final String host;
		final String path;
		final String uri;
		final String body;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, String> answerHeaders = new LinkedHashMap<>();

		Request(HttpExchange exchange, String scheme) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			if (hostHeader == null)
				hostHeader = "localhost";
			String bare = hostHeader.startsWith("[") ? hostHeader : hostHeader.replaceFirst(":\\d+$", "");
			host = bare.toLowerCase();
			path = exchange.getRequestURI().getRawPath();
			uri = scheme + "://" + hostHeader + exchange.getRequestURI().toString();
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			parse(exchange.getRequestURI().getRawQuery());
			String type = header("Content-Type");
			if (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded"))
				parse(body);
		}

		private void parse(String query) {
			if (query == null || query.isEmpty())
				return;
			for (String pair : query.split("&")) {
				if (pair.isEmpty())
					continue;
				int equals = pair.indexOf('=');
				String name = decode(equals < 0 ? pair : pair.substring(0, equals));
				String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
				params.putIfAbsent(name, value);
			}
		}

		static String decode(String text) {
			try {
				return URLDecoder.decode(text, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return text;
			}
		}

		/**
		 * A parameter's first value, "" when absent.
		 */
		String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		String header(String name) {
			String value = exchange.getRequestHeaders().getFirst(name);
			return value == null ? "" : value;
		}

		void text(int status, String text) throws IOException {
			send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		void json(int status, Object value) throws IOException {
			send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}

		void send(int status, String type, byte[] content) throws IOException {
			for (Map.Entry<String, String> header : answerHeaders.entrySet())
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			send(exchange, status, type, method.equals("HEAD") ? null : content);
		}

		static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
			if (type != null)
				exchange.getResponseHeaders().set("Content-Type", type);
			boolean empty = content == null || content.length == 0;
			exchange.sendResponseHeaders(status, empty ? -1 : content.length);
			if (!empty)
				exchange.getResponseBody().write(content);
		}
	}
}

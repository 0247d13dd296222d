// Stand-in server for the outside services (tests and the local start): the account services
// (Instapaper, Read It Later, Twitter's REST calls) and Capptain discovery, checked against
// data/accounts.json and data/capptain.json.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each service answers as its real counterpart does for the cases the code handles. What the
 * services store goes into the server's "saved" list.
 */
final class Accounts {

	private static final DateTimeFormatter TWITTER_DATE = DateTimeFormatter
			.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);

	private final Map<String, Object> instapaper;
	private final Map<String, Object> readItLater;
	private final Map<String, Object> twitter;
	private final List<Map<String, Object>> apps;
	private final List<String> saved;
	private final AtomicLong tweetIds = new AtomicLong(300000000000L);

	Accounts(Path dataDir, List<String> saved) throws IOException {
		Map<String, Object> accounts = Catalogue.read(dataDir.resolve("accounts.json"));
		instapaper = Json.object(accounts.get("instapaper"));
		readItLater = Json.object(accounts.get("readitlater"));
		twitter = Json.object(accounts.get("twitter"));
		apps = Json.objects(Catalogue.read(dataDir.resolve("capptain.json")).get("apps"));
		this.saved = saved;
	}

	// Instapaper: /api/authenticate and /api/add, HTTP Basic auth; the body is the status code.

	void instapaper(StubServer.Request request) throws IOException {
		String[] user = basicAuth(request);
		boolean known = findUser(instapaper, user[0], user[1]);
		switch (request.path) {
		case "/api/authenticate":
			code(request, known ? 200 : 403);
			break;
		case "/api/add":
			if (!known) {
				code(request, 403);
			} else if (request.param("url").isEmpty()) {
				code(request, 400);
			} else {
				saved.add("instapaper " + user[0] + " " + request.param("url") + " " + request.param("title"));
				request.answerHeaders.put("Content-Location", request.param("url"));
				request.answerHeaders.put("X-Instapaper-Title", request.param("title"));
				code(request, 201);
			}
			break;
		default:
			request.text(404, "not found: " + request.path);
		}
	}

	/**
	 * User name and password from the Authorization header, else from the parameters.
	 */
	private static String[] basicAuth(StubServer.Request request) {
		String header = request.header("Authorization");
		if (header.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = pair.indexOf(':');
				if (colon >= 0)
					return new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
			} catch (IllegalArgumentException e) {
				// not Base64: no credentials
			}
		}
		return new String[] { request.param("username"), request.param("password") };
	}

	// Read It Later: /v2/auth and /v2/add, form parameters apikey, username, password (url, title).

	void readItLater(StubServer.Request request) throws IOException {
		if (!request.path.equals("/v2/auth") && !request.path.equals("/v2/add")) {
			request.text(404, "not found: " + request.path);
			return;
		}
		String user = request.param("username");
		if (!Json.array(readItLater.get("apikeys")).contains(request.param("apikey"))) {
			request.text(400, "400 Invalid request: unknown API key");
		} else if (!findUser(readItLater, user, request.param("password"))) {
			request.text(401, "401 Username and/or password is incorrect");
		} else if (request.path.equals("/v2/auth")) {
			request.text(200, "200 OK");
		} else if (request.param("url").isEmpty()) {
			request.text(400, "400 Invalid request: no url");
		} else {
			saved.add("readitlater " + user + " " + request.param("url") + " " + request.param("title"));
			request.text(200, "200 OK");
		}
	}

	private static boolean findUser(Map<String, Object> service, String username, String password) {
		for (Map<String, Object> user : Json.objects(service.get("users")))
			if (Json.string(user, "username").equals(username) && Json.string(user, "password").equals(password))
				return true;
		return false;
	}

	private static void code(StubServer.Request request, int status) throws IOException {
		request.text(status, String.valueOf(status));
	}

	// Twitter: OAuth 1.0 signed calls, checked on the consumer key, the access token and the signature.

	void twitter(StubServer.Request request) throws IOException {
		Map<String, String> oauth = oauthParameters(request.header("Authorization"));
		Map<String, Object> account = null;
		for (Map<String, Object> candidate : Json.objects(twitter.get("accounts")))
			if (Json.string(candidate, "token").equals(oauth.get("oauth_token")))
				account = candidate;
		Map<String, Object> consumer = null;
		for (Map<String, Object> candidate : Json.objects(twitter.get("consumers")))
			if (Json.string(candidate, "key").equals(oauth.get("oauth_consumer_key")))
				consumer = candidate;

		// Only the consumer key, the token and the signature are checked in this stub; the
		// oauth_timestamp and oauth_nonce are never looked at, unlike Twitter, which refuses a
		// request whose timestamp is too far from its clock.
		if (consumer == null || !oauth.containsKey("oauth_signature")) {
			twitterError(request, 401, 32, "Could not authenticate you.");
		} else if (account == null) {
			twitterError(request, 401, 89, "Invalid or expired token.");
		} else if (!signature(request, oauth, Json.string(consumer, "secret"), Json.string(account, "token_secret"))
				.equals(oauth.get("oauth_signature"))) {
			twitterError(request, 401, 32, "Could not authenticate you.");
		} else if (request.path.equals("/1.1/account/verify_credentials.json")) {
			request.json(200, user(account, true));
		} else if (request.path.equals("/1.1/statuses/update.json") && request.method.equals("POST")) {
			postStatus(request, account);
		} else {
			twitterError(request, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private void postStatus(StubServer.Request request, Map<String, Object> account) throws IOException {
		String status = request.param("status");
		String prefix = "twitter " + account.get("screen_name") + " ";
		if (status.isEmpty()) {
			twitterError(request, 400, 170, "Missing required parameter: status.");
			return;
		}
		// The length limit here counts code points, so every character weighs one, unlike Twitter,
		// which weighs a link as 23 characters and many scripts (CJK among them) as two each
		// against the 280.
		if (status.codePointCount(0, status.length()) > 280) {
			twitterError(request, 403, 186, "Status is over 280 characters.");
			return;
		}
		synchronized (saved) {
			for (String earlier : saved)
				if (earlier.startsWith(prefix) && earlier.substring(earlier.indexOf(' ', prefix.length()) + 1).equals(status)) {
					twitterError(request, 403, 187, "Status is a duplicate.");
					return;
				}
			// Tweet ids here come from a counter that starts at one fixed value and goes up by one
			// per post, unlike Twitter's ids, which are built from the time of posting.
			long id = tweetIds.incrementAndGet();
			saved.add(prefix + id + " " + status);
			Map<String, Object> tweet = new LinkedHashMap<>();
			tweet.put("id", id);
			tweet.put("id_str", String.valueOf(id));
			tweet.put("text", status);
			// The date is written in the server's own time zone, so Z gives its local offset,
			// unlike Twitter, which writes created_at in UTC with +0000.
			tweet.put("created_at", TWITTER_DATE.format(ZonedDateTime.now()));
			tweet.put("user", user(account, false));
			request.json(200, tweet);
		}
	}

	/**
	 * The user here carries only id, names and image, plus statuses_count when counts is set; a
	 * tweet's user gets no statuses_count, unlike Twitter, whose user object is full in both
	 * answers. The count covers only posts saved by this server.
	 */
	private Map<String, Object> user(Map<String, Object> account, boolean counts) {
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("id", account.get("id"));
		user.put("id_str", String.valueOf(account.get("id")));
		user.put("name", account.get("name"));
		user.put("screen_name", account.get("screen_name"));
		user.put("profile_image_url", account.get("profile_image_url"));
		if (counts) {
			String prefix = "twitter " + account.get("screen_name") + " ";
			int statuses = 0;
			for (String earlier : saved.toArray(new String[0]))
				if (earlier.startsWith(prefix))
					statuses++;
			user.put("statuses_count", statuses);
		}
		return user;
	}

	private static void twitterError(StubServer.Request request, int status, int code, String message)
			throws IOException {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("code", code);
		error.put("message", message);
		request.json(status, Map.of("errors", List.of(error)));
	}

	/**
	 * The HMAC-SHA1 signature of OAuth 1.0 over the method, the URL and every parameter (the
	 * Authorization header's, the query's and the form body's).
	 */
	private static String signature(StubServer.Request request, Map<String, String> oauth, String consumerSecret,
			String tokenSecret) {
		Map<String, String> all = new TreeMap<>();
		for (Map.Entry<String, String> entry : request.params.entrySet())
			all.put(encode(entry.getKey()), encode(entry.getValue()));
		for (Map.Entry<String, String> entry : oauth.entrySet())
			if (!entry.getKey().equals("oauth_signature") && !entry.getKey().equals("realm"))
				all.put(encode(entry.getKey()), encode(entry.getValue()));
		StringBuilder parameters = new StringBuilder();
		for (Map.Entry<String, String> entry : all.entrySet())
			parameters.append(parameters.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
		String url = request.uri.replaceFirst("[?#].*", "").replaceFirst(":(80|443)/", "/");
		String base = request.method + "&" + encode(url) + "&" + encode(parameters.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret))
					.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Percent-encoding as OAuth 1.0 wants it (RFC 3986 unreserved characters kept).
	 */
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}

	/**
	 * The oauth_* values of an "OAuth k="v", ..." Authorization header.
	 */
	private static Map<String, String> oauthParameters(String header) {
		Map<String, String> values = new HashMap<>();
		if (!header.regionMatches(true, 0, "OAuth ", 0, 6))
			return values;
		for (String part : header.substring(6).split(",")) {
			int equals = part.indexOf('=');
			if (equals < 0)
				continue;
			String value = part.substring(equals + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			values.put(part.substring(0, equals).trim(), StubServer.Request.decode(value));
		}
		return values;
	}

	// Capptain discovery: /xmpp-disco?deviceid=..&appid=.. or &packageName=..&hashedSignature=..

	void capptain(StubServer.Request request) throws IOException {
		if (request.param("deviceid").isEmpty()) {
			request.text(400, "missing parameter: deviceid");
			return;
		}
		String appId = request.param("appid");
		Map<String, Object> app = null;
		for (Map<String, Object> candidate : apps) {
			if (!appId.isEmpty() ? Json.string(candidate, "appid").equals(appId)
					: Json.string(candidate, "packageName").equals(request.param("packageName"))
							&& signatureMatches(candidate, request.param("hashedSignature")))
				app = candidate;
		}
		if (app == null) {
			request.text(404, "unknown application");
			return;
		}
		switch (Json.string(app, "status")) {
		case "refused":
			request.text(403, "application refused");
			return;
		case "gone":
			request.text(410, "application removed");
			return;
		default:
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("domain", app.get("domain"));
			answer.put("hostname", app.get("hostname"));
			answer.put("port", app.get("port"));
			answer.put("serviceDomain", app.get("serviceDomain"));
			answer.put("appid", app.get("appid"));
			request.json(200, answer);
		}
	}

	/**
	 * Whether the hashed signature sent is the lower-case hex SHA-1 of the registered signature, as
	 * HashUtils makes it. An app registered without a signature takes any.
	 */
	private static boolean signatureMatches(Map<String, Object> app, String hashed) {
		String signature = Json.string(app, "signature");
		if (signature.isEmpty())
			return true;
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest(signature.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b));
		return hashed.equals(hex.toString());
	}
}

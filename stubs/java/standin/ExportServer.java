/*
 * Stand-in for the sign-in and upload servers of MapMyFitness, RunKeeper, Strava and Dropbox,
 * which cannot be had here. One HTTPS server on port 443 of this machine answers for all their
 * host names, told apart by the Host header and the path (the JVM's hosts file, stubs/hosts, points
 * the names here; its trust store, stubs/exporttrust.p12, trusts the self-signed certificate that
 * this server holds in stubs/exportserver.p12, made with keytool for all these names).
 * OAuth 2: the authorization page plays a user who allows access and sends the browser straight
 * back to the redirect_uri with a new code; the token URL trades a code it issued, once, for a new
 * access token, answering JSON with access_token. Uploads need "Authorization: Bearer <token>"
 * with a token it issued (any other gets 401) and are answered as each service documents success.
 * The last upload is kept for tests to read.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ExportServer {
	/** One upload as the server received it (body ungzipped). */
	public static final class Upload {
		public final String method, where;
		public final Headers headers;
		public final byte[] body;

		Upload(String method, String where, Headers headers, byte[] body) {
			this.method = method;
			this.where = where;
			this.headers = headers;
			this.body = body;
		}
	}

	private static final String KEYSTORE = "stubs/exportserver.p12";
	private static final char[] PASSWORD = "runzi-standin".toCharArray();

	private static final Set<String> AUTHORIZE = Set.of("www.dropbox.com/1/oauth2/authorize",
		"runkeeper.com/apps/authorize", "www.mapmyfitness.com/v7.1/oauth2/authorize/", "www.strava.com/oauth/authorize");
	private static final Set<String> TOKEN = Set.of("api.dropbox.com/1/oauth2/token", "runkeeper.com/apps/token",
		"api.mapmyfitness.com/v7.1/oauth2/access_token/", "www.strava.com/oauth/token");

	private static HttpsServer _server;
	private static final Set<String> _codes = new HashSet<>();
	private static final Set<String> _tokens = new HashSet<>();
	private static Upload _lastUpload;
	private static int _count;

	private ExportServer() {
	}

	public static synchronized void start() throws Exception {
		if (_server != null)
			return;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ExportServer::handle);
		server.start();
		_server = server;
	}

	public static synchronized Upload getLastUpload() {
		return _lastUpload;
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		final String method = exchange.getRequestMethod();
		final String where = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "")
			+ exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();

		if (method.equals("GET") && AUTHORIZE.contains(where)) {
			Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
			if (!"code".equals(query.get("response_type")) || query.get("client_id") == null
				|| query.get("redirect_uri") == null) {
				answer(exchange, 400, "{\"error\": \"invalid_request\"}");
				return;
			}
			String code = "code-" + UUID.randomUUID();
			_codes.add(code);
			String state = query.get("state") == null ? "" : "&state=" + query.get("state");
			exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code + state);
			answer(exchange, 302, "");
		} else if (method.equals("POST") && TOKEN.contains(where)) {
			Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
			if (!"authorization_code".equals(form.get("grant_type")) || form.get("client_id") == null
				|| form.get("client_secret") == null || !_codes.remove(form.get("code"))) {
				answer(exchange, 400, "{\"error\": \"invalid_grant\"}");
				return;
			}
			String token = "token-" + UUID.randomUUID();
			_tokens.add(token);
			answer(exchange, 200, "{\"access_token\": \"" + token + "\", \"token_type\": \"Bearer\"}");
		} else if (method.equals("PUT") && where.startsWith("api-content.dropbox.com/1/files_put/auto/")
			|| method.equals("POST") && (where.equals("api.runkeeper.com/fitnessActivities")
				|| where.equals("api.mapmyfitness.com/v7.1/workout/") || where.equals("www.strava.com/api/v3/uploads"))) {
			upload(exchange, method, where, body);
		} else {
			answer(exchange, 404, "{\"error\": \"not found\"}");
		}
	}

	private static void upload(HttpExchange exchange, String method, String where, byte[] body) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !_tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			answer(exchange, 401, "{\"error\": \"invalid_token\"}");
			return;
		}
		_lastUpload = new Upload(method, where, exchange.getRequestHeaders(), body);
		int id = ++_count;
		if (where.startsWith("api-content.dropbox.com")) {
			answer(exchange, 200, "{\"bytes\": " + body.length + ", \"path\": \""
				+ where.substring("api-content.dropbox.com/1/files_put/auto".length()) + "\", \"is_dir\": false, \"root\": \"app_folder\"}");
		} else if (where.startsWith("api.runkeeper.com")) {
			exchange.getResponseHeaders().set("Location", "/fitnessActivities/" + id);
			answer(exchange, 201, "");
		} else if (where.startsWith("api.mapmyfitness.com")) {
			answer(exchange, 201, "{\"_links\": {\"self\": [{\"href\": \"/v7.1/workout/" + id + "/\", \"id\": \"" + id + "\"}]}}");
		} else {
			Matcher externalId = Pattern.compile("name=\"external_id\"\r\n\r\n([^\r]*)").matcher(new String(body, StandardCharsets.UTF_8));
			answer(exchange, 201, "{\"id\": " + id + ", \"external_id\": \"" + (externalId.find() ? externalId.group(1) : "")
				+ "\", \"error\": null, \"status\": \"Your activity is still being processed.\", \"activity_id\": null}");
		}
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	// JSON answers are gzipped for a client that accepts gzip
	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (data.length > 0 && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write(data);
			}
			data = bytes.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		if (data.length > 0)
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}

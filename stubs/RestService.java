/*
 * Stand-in for the REST decision service, which can't be had here; JDK only.
 *
 * Start: java stubs/RestService.java PORT ACCESS_KEY SECRET_KEY   (PORT 0 takes a free port)
 *
 * It listens on 127.0.0.1 and prints the service URL it serves. Every request must carry
 * ACCESS_KEY as appId and a sign that is the HMAC-SHA256, keyed with SECRET_KEY, of the string to
 * sign rebuilt here from the request as received; else 403. Sessions opened by connect are kept
 * in memory until disconnect; evaluate answers the documents it read from reqData.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RestService {

	private static final Set<String> _sessions = Collections.synchronizedSet(new HashSet<String>());

	private static String _accessKey;

	private static String _secretKey;

	public static void main(String[] args) throws IOException {
		_accessKey = args[1];
		_secretKey = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				Handle(exchange);
			} catch (Exception e) {
				Answer(exchange, 500, String.valueOf(e));
			}
		});
		server.start();
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
	}

	private static void Handle(HttpExchange exchange) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String path = exchange.getRequestURI().getPath();
		String reqData = form.getOrDefault("reqData", "");
		String session = form.get("session");

		if (!_accessKey.equals(form.get("appId")) || !Sign(exchange, path, form).equals(form.get("sign"))) {
			Answer(exchange, 403, "appId or signature refused");
		} else if (path.equals("/deployments/connect")) {
			String deploymentId = Find(reqData, "\"DeploymentId\"\\s*:\\s*\"([^\"]*)\"");
			if (form.get("userId") == null || form.get("workspaceId") == null || deploymentId == null) {
				Answer(exchange, 400, "userId, workspaceId and a DeploymentId in reqData are needed");
			} else {
				session = UUID.randomUUID().toString();
				_sessions.add(session);
				Answer(exchange, 200, session);
			}
		} else if (!_sessions.contains(session)) {
			Answer(exchange, 404, "no open session " + session);
		} else if (path.equals("/deployments/evaluate")) {
			String documents = Documents(reqData);
			if (documents == null) {
				Answer(exchange, 400, "reqData needs a Documents array");
			} else {
				Answer(exchange, 200, "{\"OperationId\": " + Find(reqData, "\"OperationId\"\\s*:\\s*(\\d+)")
						+ ", \"DecisionId\": \"" + Find(reqData, "\"DecisionId\"\\s*:\\s*\"([^\"]*)\"")
						+ "\", \"Documents\": " + documents + "}");
			}
		} else if (path.equals("/deployments/disconnect")) {
			_sessions.remove(session);
			Answer(exchange, 200, "disconnected " + session);
		} else {
			Answer(exchange, 404, "no resource " + path);
		}
	}

	/**
	 * Rebuilds the string to sign from the request: method, Host header, encoded path, then the
	 * received parameters but sign, sorted and encoded, and signs it with the secret key.
	 */
	private static String Sign(HttpExchange exchange, String path, Map<String, String> form) throws Exception {
		StringBuilder data = new StringBuilder(exchange.getRequestMethod()).append('\n')
				.append(exchange.getRequestHeaders().getFirst("Host")).append('\n')
				.append(Encode(path).replace("%2F", "/")).append('\n');
		Map<String, String> sorted = new TreeMap<String, String>(form);
		sorted.remove("sign");
		for (Map.Entry<String, String> pair : sorted.entrySet()) {
			data.append(Encode(pair.getKey())).append('=').append(Encode(pair.getValue())).append('&');
		}
		data.setLength(data.length() - 1);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(_secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Percent-encodes all but the unreserved characters, a space as %20.
	 */
	private static String Encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}

	private static String Find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The JSON array that follows "Documents": in reqData, up to its matching bracket.
	 */
	private static String Documents(String reqData) {
		Matcher m = Pattern.compile("\"Documents\"\\s*:\\s*\\[").matcher(reqData);
		if (!m.find()) {
			return null;
		}
		int start = m.end() - 1;
		int depth = 0;
		boolean inString = false;
		for (int i = start; i < reqData.length(); i++) {
			char c = reqData.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '[' || c == '{') {
				depth++;
			} else if ((c == ']' || c == '}') && --depth == 0) {
				return reqData.substring(start, i + 1);
			}
		}
		return null;
	}

	private static void Answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

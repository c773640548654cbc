/*
 * Stand-in for the fair's web server: the fair configuration, content versions, catalogue, halls,
 * hall plans, agenda, congress, news, exhibitor and product details, images, and the favourites
 * watch list (login and sync). It serves a data folder on loopback only.
 *
 *   java stubs/server/FairServer.java [port] [data folder]     (defaults: 8765, stubs/server/data)
 *
 * - Files of the data folder are served as they are; in text files "${BASE}" becomes this
 *   server's origin (taken from the request's Host header), so no host is fixed in the data.
 *   An image "name_R570X0.png" that is absent falls back to "name.png". Anything else absent, and
 *   accounts.json (it holds the passwords), gives 404.
 * - POST .../watchlist/<list>/login (form username, password): checks the account in
 *   accounts.json and answers {"ticket", "fullname", "content_lang"}, or 401 {"error"}.
 * - POST .../watchlist/<list>/sync (form ticket, favorites = JSON array of changed or deleted
 *   entries): merges the upload into the account's list <list> (the newer "changed" wins, deleted
 *   entries are removed) and answers the merged list as a JSON array; ["EACCESS"] for a missing or
 *   unknown ticket. Lists live in memory, seeded from the account's "favorites".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request runs on a cached thread pool through handle. Paths of the form
 * /watchlist/<list>/login or /sync go to login or sync once readParams has merged the query and
 * body fields; all other paths go to serveFile. Any exception becomes a 500 reply holding its
 * text, and the exchange is closed in every case. A sync only gets past EACCESS with a ticket that
 * an earlier login in the same process put into sTickets. sTickets and sLists are locked around
 * each use because exchanges can run at once. The nested Json class reads accounts.json and the
 * uploaded favourites, and writes the watch-list replies.
 */
public class FairServer {

	private static final Pattern WATCHLIST = Pattern.compile("/watchlist/([^/]+)/(login|sync)");
	private static final Pattern IMAGE_VARIANT = Pattern.compile("(.*)_R\\d+X\\d+(\\.\\w+)");

	private static Path sRoot;

	/** ticket -> user name */
	private static final Map<String, String> sTickets = new HashMap<>();

	/** "<list>/<user name>" -> ("<type>/<id>" -> favourite) */
	private static final Map<String, Map<String, Object>> sLists = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String folder = args.length > 1 ? args[1]
				: Files.isDirectory(Paths.get("stubs/server/data")) ? "stubs/server/data" : "data";
		sRoot = Paths.get(folder).toAbsolutePath().normalize();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain; charset=utf-8", bytes(String.valueOf(e)));
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Fair server on http://" + server.getAddress().getHostString() + ":" + port + "/ serving " + sRoot);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher watchlist = WATCHLIST.matcher(path);
		int code;
		if (watchlist.matches()) {
			Map<String, String> params = readParams(exchange);
			code = watchlist.group(2).equals("login") ? login(exchange, params) : sync(exchange, watchlist.group(1), params);
		} else {
			code = serveFile(exchange, path);
		}
		System.out.println(exchange.getRequestMethod() + " " + path + " " + code);
	}

	// ------------------------------------------------------------------------------------------
	// Files
	// ------------------------------------------------------------------------------------------

	private static int serveFile(HttpExchange exchange, String path) throws IOException {
		Path file = sRoot.resolve(path.substring(1)).normalize();
		if (!Files.isRegularFile(file)) {
			Matcher variant = IMAGE_VARIANT.matcher(file.toString());
			if (variant.matches()) {
				file = Paths.get(variant.group(1) + variant.group(2));
			}
		}
		// The accounts file holds passwords: it is read, never served.
		if (!file.startsWith(sRoot) || !Files.isRegularFile(file) || file.equals(sRoot.resolve("accounts.json"))) {
			send(exchange, 404, "text/plain; charset=utf-8", bytes("Not found: " + path));
			return 404;
		}

		String name = file.getFileName().toString().toLowerCase();
		String type = name.endsWith(".json") ? "application/json; charset=utf-8"
				: name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".png") ? "image/png"
				: name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".pdf") ? "application/pdf"
				: "application/octet-stream";
		byte[] body = Files.readAllBytes(file);
		if (type.startsWith("application/json") || type.startsWith("text/")) {
			body = bytes(new String(body, StandardCharsets.UTF_8).replace("${BASE}", origin(exchange)));
		}
		send(exchange, 200, type, body);
		return 200;
	}

	private static String origin(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
		}
		return "http://" + host;
	}

	// ------------------------------------------------------------------------------------------
	// Watch list
	// ------------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private static int login(HttpExchange exchange, Map<String, String> params) throws IOException {
		Map<String, Object> account = null;
		Map<String, Object> accounts = (Map<String, Object>) Json.parse(Files.readString(sRoot.resolve("accounts.json")));
		for (Object entry : (List<Object>) accounts.get("accounts")) {
			Map<String, Object> candidate = (Map<String, Object>) entry;
			if (candidate.get("username").equals(params.get("username"))) {
				account = candidate;
			}
		}
		if (account == null || !account.get("password").equals(params.get("password"))) {
			return sendJson(exchange, 401, Map.of("error", "Unknown user or wrong password"));
		}

		String ticket = UUID.randomUUID().toString();
		synchronized (sTickets) {
			sTickets.put(ticket, (String) account.get("username"));
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("ticket", ticket);
		reply.put("fullname", account.get("fullname"));
		reply.put("content_lang", account.get("content_lang"));
		return sendJson(exchange, 200, reply);
	}

	@SuppressWarnings("unchecked")
	private static int sync(HttpExchange exchange, String list, Map<String, String> params) throws IOException {
		String user;
		synchronized (sTickets) {
			user = sTickets.get(params.get("ticket"));
		}
		if (user == null) {
			return sendJson(exchange, 200, List.of("EACCESS"));
		}

		List<Object> upload;
		try {
			upload = (List<Object>) Json.parse(params.getOrDefault("favorites", "[]"));
		} catch (RuntimeException e) {
			return sendJson(exchange, 400, Map.of("error", "favorites is not a JSON array"));
		}

		List<Object> merged;
		synchronized (sLists) {
			Map<String, Object> favorites = sLists.get(list + "/" + user);
			if (favorites == null) {
				favorites = new LinkedHashMap<>();
				for (Object seed : initialFavorites(user)) {
					favorites.put(key(seed), seed);
				}
				sLists.put(list + "/" + user, favorites);
			}
			for (Object entry : upload) {
				Map<String, Object> favorite = (Map<String, Object>) entry;
				Object stored = favorites.get(key(favorite));
				// The stored change is newer than the uploaded one: it stays.
				if (stored != null && changedAt(stored) > changedAt(favorite)) {
					continue;
				}
				if (Boolean.TRUE.equals(favorite.remove("deleted"))) {
					favorites.remove(key(favorite));
				} else {
					favorite.remove("out_of_date");
					favorites.put(key(favorite), favorite);
				}
			}
			merged = new ArrayList<>(favorites.values());
		}
		return sendJson(exchange, 200, merged);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> initialFavorites(String user) throws IOException {
		Map<String, Object> accounts = (Map<String, Object>) Json.parse(Files.readString(sRoot.resolve("accounts.json")));
		for (Object entry : (List<Object>) accounts.get("accounts")) {
			Map<String, Object> account = (Map<String, Object>) entry;
			if (account.get("username").equals(user) && account.get("favorites") != null) {
				return (List<Object>) account.get("favorites");
			}
		}
		return List.of();
	}

	@SuppressWarnings("unchecked")
	private static String key(Object favorite) {
		Map<String, Object> map = (Map<String, Object>) favorite;
		return map.get("type") + "/" + map.get("id");
	}

	/**
	 * "changed" is epoch milliseconds or an ISO 8601 date; missing or unreadable counts as oldest.
	 */
	@SuppressWarnings("unchecked")
	private static long changedAt(Object favorite) {
		Object changed = ((Map<String, Object>) favorite).get("changed");
		if (changed instanceof Number) {
			return ((Number) changed).longValue();
		}
		try {
			return OffsetDateTime.parse(String.valueOf(changed)).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Form params of the query string and of the body, which is multipart/form-data (as the app
	 * sends it) or application/x-www-form-urlencoded.
	 */
	private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		decodeUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (contentType.startsWith("multipart/form-data") && boundary.find()) {
			for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (split >= 0 && name.find() && name.start() < split) {
					String value = part.substring(split + 4);
					params.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
				}
			}
		} else {
			decodeUrlEncoded(body, params);
		}
		return params;
	}

	private static void decodeUrlEncoded(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int split = pair.indexOf('=');
			if (split > 0) {
				params.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Replies
	// ------------------------------------------------------------------------------------------

	private static int sendJson(HttpExchange exchange, int code, Object value) throws IOException {
		send(exchange, code, "application/json; charset=utf-8", bytes(Json.write(value)));
		return code;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Just enough JSON for the accounts file and the favourites: objects become LinkedHashMaps,
	 * arrays ArrayLists, numbers Long or Double. Output escapes every non-ASCII character.
	 */
	static final class Json {

		private final String mText;
		private int mPos;

		private Json(String text) {
			mText = text;
		}

		static Object parse(String text) {
			Json json = new Json(text);
			Object value = json.value();
			json.space();
			if (json.mPos != text.length()) {
				throw new IllegalArgumentException("Text after the JSON value at " + json.mPos);
			}
			return value;
		}

		private Object value() {
			space();
			char c = mText.charAt(mPos);
			if (c == '{') {
				mPos++;
				Map<String, Object> map = new LinkedHashMap<>();
				if (!skip('}')) {
					do {
						space();
						String key = string();
						expect(':');
						map.put(key, value());
					} while (skip(','));
					expect('}');
				}
				return map;
			}
			if (c == '[') {
				mPos++;
				List<Object> list = new ArrayList<>();
				if (!skip(']')) {
					do {
						list.add(value());
					} while (skip(','));
					expect(']');
				}
				return list;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (mText.startsWith(word, mPos)) {
					mPos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = mPos;
			while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
				mPos++;
			}
			String number = mText.substring(start, mPos);
			if (number.isEmpty()) {
				throw new IllegalArgumentException("Unexpected '" + c + "' at " + start);
			}
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}

		private String string() {
			expect('"');
			StringBuilder builder = new StringBuilder();
			char c;
			while ((c = mText.charAt(mPos++)) != '"') {
				if (c == '\\') {
					c = mText.charAt(mPos++);
					switch (c) {
						case 'u':
							c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
							mPos += 4;
							break;
						case 'n': c = '\n'; break;
						case 'r': c = '\r'; break;
						case 't': c = '\t'; break;
						case 'b': c = '\b'; break;
						case 'f': c = '\f'; break;
						default: break;
					}
				}
				builder.append(c);
			}
			return builder.toString();
		}

		private void space() {
			while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
				mPos++;
			}
		}

		private boolean skip(char c) {
			space();
			if (mPos < mText.length() && mText.charAt(mPos) == c) {
				mPos++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!skip(c)) {
				throw new IllegalArgumentException("Expected '" + c + "' at " + mPos);
			}
		}

		@SuppressWarnings("unchecked")
		static String write(Object value) {
			if (value instanceof Map) {
				StringBuilder builder = new StringBuilder("{");
				for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
					builder.append(builder.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
				}
				return builder.append('}').toString();
			}
			if (value instanceof List) {
				StringBuilder builder = new StringBuilder("[");
				for (Object item : (List<Object>) value) {
					builder.append(builder.length() > 1 ? "," : "").append(write(item));
				}
				return builder.append(']').toString();
			}
			if (value instanceof String) {
				StringBuilder builder = new StringBuilder("\"");
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\') {
						builder.append('\\').append(c);
					} else if (c < 0x20 || c > 0x7e) {
						builder.append(String.format("\\u%04x", (int) c));
					} else {
						builder.append(c);
					}
				}
				return builder.append('"').toString();
			}
			return String.valueOf(value);
		}
	}
}

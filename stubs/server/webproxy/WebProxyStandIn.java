/*
 * Serves each request through handle, which merges query parameters with form-body parameters
 * (body values win on equal names), decrypts any payload and merges its fields over both, then,
 * holding the instance lock, logs the request and lets answer pick the reply by endpoint name.
 * Login, item action, home cache, push token and plain media paths are answered without a session;
 * all other endpoints first map the sessionid to a user row and answer 401 if that fails. Shared
 * state is the parsed data tree, edited in place by favorite toggles and notification deletes,
 * plus the session map and the recorded lists, and all of it is read and written under the same
 * lock the public accessors use. Any exception while parsing, decrypting or answering becomes a
 * 400 reply whose body is the exception text. start must run before any request; stop ends both
 * the server and its daemon thread pool.
 */
package webproxy;

import com.evrovio.common.EvrovioEncrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the company's web proxy: a small HTTP server on the loopback address, port 18089,
 * under /gateway/, that answers every endpoint the app calls from its own data file
 * (/webproxy/data.json: users, brands, content, awards, accolades, programs, resources, drop-down
 * lists, homepage items, notifications, restaurants, challenges) and serves the files under
 * /webproxy/media/. Each "payload" parameter is decrypted with the app's shared key
 * (EvrovioEncrypt's scheme). Logins open sessions; every session endpoint answers 401 for an
 * unknown session. Favorites and notifications are kept per user and change with
 * togglefavorite.aspx and deletenotification.aspx. Item actions, home cache calls and push
 * tokens are recorded for tests, as is every request.
 */
public final class WebProxyStandIn {

	public static final int PORT = 18089;

	/** Sync endpoints and the data table each returns, under the same JSON key. */
	private static final Map<String, String> ENTITIES = new HashMap<String, String>();
	/** Tables whose rows carry a per-user isFavorite, and the key prefix of their favorites. */
	private static final Map<String, String> FAVORITE_TABLES = new HashMap<String, String>();
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		for (String name : new String[] { "brand", "brandcontent", "resource", "accolade", "award",
				"dropdownlistoption", "thematicprogram", "thematiccontent" }) {
			ENTITIES.put(name + ".aspx", name);
		}
		ENTITIES.put("homepage.aspx", "homepageitem");
		FAVORITE_TABLES.put("brandcontent", "BrandContent");
		FAVORITE_TABLES.put("resource", "Resource");
		FAVORITE_TABLES.put("thematiccontent", "ThematicContent");
		TYPES.put("pdf", "application/pdf");
		TYPES.put("html", "text/html");
		TYPES.put("txt", "text/plain; charset=UTF-8");
		TYPES.put("svg", "image/svg+xml");
	}

	private final JSONObject data;
	private final HttpServer server;
	private final ExecutorService executor;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<Map<String, String>> itemActions = new ArrayList<Map<String, String>>();
	private final List<String> homeCacheUsers = new ArrayList<String>();
	private final List<Map<String, String>> pushTokens = new ArrayList<Map<String, String>>();
	private final List<String> requests = new ArrayList<String>();

	/** One answer: status, content type and body (an empty body is sent as none). */
	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private WebProxyStandIn(JSONObject data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "web-proxy-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/gateway/", this::handle);
	}

	/** Starts a server on a fresh copy of the data file. */
	public static WebProxyStandIn start() {
		try (InputStream in = WebProxyStandIn.class.getResourceAsStream("/webproxy/data.json")) {
			WebProxyStandIn proxy = new WebProxyStandIn(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
			proxy.server.start();
			return proxy;
		} catch (Exception e) {
			throw new IllegalStateException("web proxy stand-in did not start", e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The live array of one data table: changes show in the next answers. */
	public synchronized JSONArray table(String name) {
		return data.optJSONArray(name);
	}

	public synchronized void expireSessions() {
		sessions.clear();
	}

	public synchronized List<Map<String, String>> itemActions() {
		return new ArrayList<Map<String, String>>(itemActions);
	}

	public synchronized List<String> homeCacheUsers() {
		return new ArrayList<String>(homeCacheUsers);
	}

	public synchronized List<Map<String, String>> pushTokens() {
		return new ArrayList<Map<String, String>>(pushTokens);
	}

	/** Endpoint name and decoded parameters of each request, e.g. "brand.aspx {sessionid=...}". */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String name = exchange.getRequestURI().getPath().substring("/gateway/".length());
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			String payload = params.remove("payload");
			if (payload != null) {
				params.putAll(decrypt(payload));
			}
			synchronized (this) {
				requests.add(name + " " + params);
				reply = answer(name, params);
			}
		} catch (Exception e) {
			reply = new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
		exchange.close();
	}

	private Reply answer(String name, Map<String, String> p) throws Exception {
		if (name.equals("altlogin.aspx")) {
			return login(p.get("username"), p.get("password"));
		}
		if (name.equals("itemaction.aspx")) {
			itemActions.add(p);
			return status(201);
		}
		if (name.equals("homecache.aspx")) {
			homeCacheUsers.add(p.get("username"));
			return text(200, "text/plain", "OK");
		}
		if (name.equals("pushtoken.aspx")) {
			Map<String, String> token = new LinkedHashMap<String, String>();
			token.put("user", p.get("user"));
			token.put("token", p.get("token"));
			pushTokens.add(token);
			return text(200, "text/plain", "OK");
		}
		boolean sellSheet = name.startsWith("gallosellsheets/");
		if (mediaPath(name) != null && !sellSheet) {
			return media(mediaPath(name));
		}

		// Everything below needs a session.
		JSONObject user = find("users", "username", sessions.get(p.get("sessionid")));
		if (user == null) {
			return status(401);
		}
		String username = user.getString("username");
		if (ENTITIES.containsKey(name)) {
			return entity(ENTITIES.get(name), favorites(user));
		}
		if (sellSheet) {
			return media(name);
		}
		if (name.equals("contentproxy.aspx")) {
			String url = p.get("url");
			int at = url == null ? -1 : url.indexOf("/gateway/");
			String path = at < 0 ? null : mediaPath(url.substring(at + "/gateway/".length()));
			return path == null ? status(404) : media(path);
		}
		if (name.equals("userroles.aspx")) {
			JSONArray settings = new JSONArray();
			JSONArray roles = user.getJSONArray("userroles");
			for (int i = 0; i < roles.length(); i++) {
				settings.put(new JSONObject().put("listId", "roles").put("key", roles.getString(i)).put("value", roles.getString(i)));
			}
			return json(new JSONObject().put("gallogatewayMobileSetting", settings));
		}
		if (name.equals("usernotification.aspx")) {
			JSONArray list = new JSONArray();
			for (JSONObject n : rows("usernotification")) {
				if (n.getString("username").equals(username)) {
					list.put(new JSONObject().put("notificationId", n.getString("notificationId"))
							.put("notificationTime", n.getLong("notificationTime")).put("message", n.getString("message")));
				}
			}
			return json(new JSONObject().put("usernotification", list));
		}
		if (name.equals("deletenotification.aspx")) {
			JSONArray all = table("usernotification");
			for (int i = 0; i < all.length(); i++) {
				JSONObject n = all.getJSONObject(i);
				if (n.getString("username").equals(username) && n.getString("notificationId").equals(p.get("notificationId"))) {
					all.remove(i);
					return status(201);
				}
			}
			return status(404);
		}
		if (name.equals("togglefavorite.aspx")) {
			return toggleFavorite(user, p);
		}
		if (name.equals("emailcontent.aspx")) {
			String url = p.get("internalContentUrl");
			for (String table : FAVORITE_TABLES.keySet()) {
				for (JSONObject row : rows(table)) {
					if (row.getString("internalURL").equals(url) || row.optString("internalURLHighRes").equals(url)) {
						return json(new JSONObject().put("emailUrl", row.getString("externalURL")));
					}
				}
			}
			return status(404);
		}
		if (name.equals("wheretodine.aspx")) {
			StringBuilder items = new StringBuilder();
			for (JSONObject r : rows("restaurants")) {
				items.append("<li><b>").append(html(r.getString("name"))).append("</b>, ").append(html(r.getString("city")))
						.append(" (").append(html(r.getString("cuisine"))).append("), pouring ")
						.append(html(r.getString("featuredBrand"))).append("</li>\n");
			}
			return page("Where To Dine", items);
		}
		if (name.equals("challenges.aspx")) {
			StringBuilder items = new StringBuilder();
			for (JSONObject c : rows("challenges")) {
				items.append("<li>").append(html(c.getString("title"))).append(": ").append(c.getInt("points"))
						.append(" points, ends ").append(html(c.getString("ends"))).append("</li>\n");
			}
			String who = p.get("username") != null ? p.get("username") : username;
			return page("Challenges for " + who, items);
		}
		return status(404);
	}

	private Reply login(String username, String password) throws Exception {
		JSONObject user = find("users", "username", username);
		JSONObject reply = new JSONObject()
				.put("usertype", user == null ? "" : join(user.getJSONArray("usertype")))
				.put("userroles", user == null ? "" : join(user.getJSONArray("userroles")));
		if (user != null && user.getString("password").equals(password)) {
			String sessionId = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sessionId, username);
			reply.put("responsecode", "1").put("sessionid", sessionId);
		} else {
			reply.put("responsecode", "0").put("responsemessage", "The username or password you have entered is invalid.");
		}
		return json(reply);
	}

	/** Rows of a sync table; content rows get isFavorite from the user's favorites. */
	private Reply entity(String table, Set<String> favorites) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject row : rows(table)) {
			JSONObject copy = new JSONObject(row.toString());
			if (FAVORITE_TABLES.containsKey(table)) {
				copy.put("isFavorite", favorites.contains(favoriteKey(table, row)));
			}
			out.put(copy);
		}
		return json(new JSONObject().put(table, out));
	}

	/** contentType "RES" is a resource, "TPC" thematic content, anything else brand content. */
	private Reply toggleFavorite(JSONObject user, Map<String, String> p) throws Exception {
		String type = p.get("contentType");
		String table = "RES".equals(type) ? "resource" : "TPC".equals(type) ? "thematiccontent" : "brandcontent";
		String idKey = table.equals("resource") ? "resourceId" : "contentId";
		for (JSONObject row : rows(table)) {
			if (row.getString(idKey).equals(p.get("resourceId"))
					&& (!table.equals("brandcontent") || row.getString("brandId").equals(p.get("brandId")))) {
				Set<String> favorites = favorites(user);
				if ("true".equals(p.get("isFavorite"))) {
					favorites.add(favoriteKey(table, row));
				} else {
					favorites.remove(favoriteKey(table, row));
				}
				user.put("favorites", new JSONArray(favorites));
				return status(201);
			}
		}
		return status(404);
	}

	/** "BrandContent:B01:C101", "Resource:R1" or "ThematicContent:TC1", as in the users table. */
	private static String favoriteKey(String table, JSONObject row) throws Exception {
		if (table.equals("brandcontent")) {
			return "BrandContent:" + row.getString("brandId") + ":" + row.getString("contentId");
		}
		return FAVORITE_TABLES.get(table) + ":" + row.getString(table.equals("resource") ? "resourceId" : "contentId");
	}

	private static Set<String> favorites(JSONObject user) throws Exception {
		Set<String> set = new LinkedHashSet<String>();
		JSONArray list = user.optJSONArray("favorites");
		for (int i = 0; list != null && i < list.length(); i++) {
			set.add(list.getString(i));
		}
		return set;
	}

	/**
	 * Where a gateway path's file lies under /webproxy/media/: media/x and public/x (the public
	 * copy) are x, sell sheets keep their folder; null for any other path.
	 */
	private static String mediaPath(String path) {
		if (path.startsWith("media/") || path.startsWith("public/")) {
			return path.substring(path.indexOf('/') + 1);
		}
		return path.startsWith("gallosellsheets/") ? path : null;
	}

	/** A file under /webproxy/media/ with a known extension, or 404. */
	private static Reply media(String path) throws IOException {
		String type = TYPES.get(path.substring(path.lastIndexOf('.') + 1));
		InputStream in = type == null || path.contains("..") ? null
				: WebProxyStandIn.class.getResourceAsStream("/webproxy/media/" + path);
		if (in == null) {
			return status(404);
		}
		try {
			return new Reply(200, type, readAll(in));
		} finally {
			in.close();
		}
	}

	private List<JSONObject> rows(String table) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray array = data.optJSONArray(table);
		for (int i = 0; array != null && i < array.length(); i++) {
			rows.add(array.getJSONObject(i));
		}
		return rows;
	}

	private JSONObject find(String table, String key, String value) throws Exception {
		for (JSONObject row : rows(table)) {
			if (row.getString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private static String join(JSONArray values) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length(); i++) {
			b.append(i > 0 ? "," : "").append(values.getString(i));
		}
		return b.toString();
	}

	private static Reply page(String title, StringBuilder items) {
		return text(200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title)
				+ "</title></head>\n<body><h1>" + html(title) + "</h1>\n<ul>\n" + items + "</ul>\n</body></html>\n");
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply json(JSONObject o) {
		return text(200, "application/json; charset=utf-8", o.toString());
	}

	private static Reply text(int status, String type, String body) {
		return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply status(int status) {
		return new Reply(status, "text/plain", new byte[0]);
	}

	/** Reverses EvrovioEncrypt: URL-safe Base64, 16-byte IV first, AES/CBC/PKCS5Padding. */
	private static Map<String, String> decrypt(String payload) throws Exception {
		byte[] message = Base64.getUrlDecoder().decode(payload);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(EvrovioEncrypt.SHARED_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(message, 0, 16));
		return parse(new String(cipher.doFinal(message, 16, message.length - 16), StandardCharsets.UTF_8));
	}

	/** A URL-encoded query string as an ordered map. */
	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

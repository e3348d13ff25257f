// Stand-in for the app's backend: a small HTTP server (com.sun.net.httpserver on 127.0.0.1) that
// answers every endpoint the app calls through NetURL/NetUtils from state kept in memory. One path
// scheme /<prefix>/<resource>/<action> serves both of the app's bases (linkin ".../api" and the login
// reply's "api"); /page/<name> serves the web pages the app opens.
package com.alterex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

	interface Route {
		JsonObject handle(Req r);
	}

	/** An error reply: errcode > 0 with errmsg. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static byte[] placeholder;

	private final HttpServer http;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final String base;
	private volatile State state;
	private final Map<String, Route> routes = new HashMap<>();
	private final Set<String> open = new HashSet<>();

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		state = new State(base);
		UserApi.register(this);
		ShopApi.register(this);
		FollowApi.register(this);
		GroupApi.register(this);
		http.createContext("/", this::exchange);
		http.setExecutor(executor);
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		return s;
	}

	public String base() {
		return base;
	}

	public State state() {
		return state;
	}

	/** Starts again from the seed data (the tests begin each case with it). */
	public void reset() {
		state = new State(base);
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubserver.port", "8080"));
		StubServer s = start(port);
		System.out.println(s.base());
	}

	void route(String path, Route r) {
		routes.put(path, r);
	}

	void openRoute(String path, Route r) {
		routes.put(path, r);
		open.add(path);
	}

	// ---- request ----

	static class Req {
		StubServer srv;
		State st;
		String method, path, contentType;
		Map<String, String> q = new HashMap<>();
		byte[] raw;
		JsonElement body;
		State.User user;

		String q(String k) {
			return q.get(k);
		}

		int qi(String k) {
			return num(q(k));
		}

		JsonObject obj() {
			return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
		}

		boolean has(String k) {
			return obj().has(k) && !obj().get(k).isJsonNull();
		}

		/** A body value as text ("1" for the number 1), or null when absent. */
		String b(String k) {
			return has(k) ? str(obj().get(k)) : null;
		}

		/** A body value, else the query value. */
		String p(String k) {
			return has(k) ? b(k) : q(k);
		}

		State.User me() {
			if (user == null) {
				throw new Fail(1001, "请登录");
			}
			return user;
		}

		String base() {
			return srv.base;
		}
	}

	static String str(JsonElement e) {
		if (e == null || e.isJsonNull()) {
			return null;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
			double d = e.getAsDouble();
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			throw new Fail(2, "参数错误");
		}
	}

	static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("errcode", 0);
		o.addProperty("errmsg", "");
		return o;
	}

	/** Adds one page of items under key, and cursorKey (next offset) unless this is the last page. */
	static void page(JsonObject out, String key, List<JsonObject> all, String cursor, int size, String cursorKey) {
		int from = 0;
		try {
			from = Math.max(0, Integer.parseInt(cursor));
		} catch (Exception e) {
			// null, "", "null": first page
		}
		JsonArray arr = new JsonArray();
		for (int i = from; i < Math.min(all.size(), from + size); i++) {
			arr.add(all.get(i));
		}
		out.add(key, arr);
		if (from + size < all.size()) {
			out.addProperty(cursorKey, String.valueOf(from + size));
		}
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) throws IOException {
		try {
			Req r = new Req();
			r.srv = this;
			r.st = state;
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getPath();
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int i = pair.indexOf('=');
					if (i > 0) {
						r.q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
								URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
					}
				}
			}
			r.raw = ex.getRequestBody().readAllBytes();
			synchronized (state) {
				Integer uid = state.tokens.get(r.q("access_token"));
				r.user = uid == null ? null : state.users.get(uid);
				if (r.path.startsWith("/page/")) {
					send(ex, "text/html; charset=utf-8", UserApi.page(r, r.path.substring(6)).getBytes(StandardCharsets.UTF_8));
					return;
				}
				String p = r.path.replaceFirst("^/[^/]+/", "");
				if (p.equals("file/get") || p.equals("file/icon")) {
					State.FileRec f = p.equals("file/get") ? fileOrNull(r.q("fid"))
							: state.icons.get(String.valueOf(r.q("type")).replace("_big", "") + ":" + r.q("id"));
					send(ex, f == null ? "image/png" : f.type, f == null ? placeholder() : f.bytes);
					return;
				}
				JsonObject reply;
				try {
					Route route = routes.get(p);
					if (route == null) {
						throw new Fail(404, "接口不存在：" + r.path);
					}
					if (r.user == null && !open.contains(p)) {
						throw new Fail(1001, "请登录");
					}
					if (r.raw.length > 0 && (r.contentType == null || !r.contentType.startsWith("multipart/"))) {
						r.body = JsonParser.parseString(new String(r.raw, StandardCharsets.UTF_8));
					}
					reply = route.handle(r);
				} catch (Fail f) {
					reply = new JsonObject();
					reply.addProperty("errcode", f.code);
					reply.addProperty("errmsg", f.getMessage());
				}
				send(ex, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			JsonObject reply = new JsonObject();
			reply.addProperty("errcode", 500);
			reply.addProperty("errmsg", "服务器错误：" + e);
			send(ex, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
		}
	}

	private State.FileRec fileOrNull(String fid) {
		try {
			return state.files.get(Integer.parseInt(fid));
		} catch (Exception e) {
			return null;
		}
	}

	private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A 16x16 solid grey PNG served where no image was uploaded. */
	static synchronized byte[] placeholder() throws IOException {
		if (placeholder == null) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 16; x++) {
				for (int y = 0; y < 16; y++) {
					img.setRGB(x, y, 0xCCCCCC);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			placeholder = out.toByteArray();
		}
		return placeholder;
	}

	/** The part "uploadfile" of a multipart/form-data body, as a stored file (null if absent). */
	static State.FileRec upload(Req r) {
		if (r.contentType == null || !r.contentType.contains("boundary=")) {
			return null;
		}
		String boundary = r.contentType.substring(r.contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = r.raw;
		int at = indexOf(b, delim, 0);
		while (at >= 0) {
			int start = at + delim.length + 2;
			int next = indexOf(b, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
				if (head.contains("name=\"uploadfile\"")) {
					State.FileRec f = new State.FileRec();
					int end = next - 2; // the CRLF before the next delimiter
					f.bytes = java.util.Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, end));
					f.type = sniff(f.bytes);
					return f;
				}
			}
			at = next;
		}
		return null;
	}

	private static String sniff(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
			return "image/jpeg";
		}
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			return "image/gif";
		}
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
			return "image/png";
		}
		return "application/octet-stream";
	}

	private static int indexOf(byte[] b, byte[] pat, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (b[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

/*
 * Stand-in for the app's backend server: the HTTP API at /api/?do=ACTION (Api.java), the picture
 * and voice uploads (picsrv/voicesrv upload.php, multipart part "blob"), picsrv/show.php, the
 * crash report, the settings and web-app pages, and the outside picture services the app loads
 * (the AMap static map and a picture host), which get a plain picture. config/hosts maps every
 * host the app calls to 127.0.0.1, so every Host gets the same answers: HTTP on port 80, and
 * HTTPS on 443 (config/server.p12, one key for every host in config/hosts) for the /api/ calls.
 * The data live in memory (State.java).
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public final class Backend {
	private static final State STATE = new State();
	private static final Api API = new Api(STATE);
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();
	private static final Map<String, String> SETTINGS = new LinkedHashMap<String, String>();
	static {
		SETTINGS.put("suggestion", "意见反馈");
		SETTINGS.put("help", "帮助");
		SETTINGS.put("introduction", "产品介绍");
		SETTINGS.put("version", "版本信息");
		SETTINGS.put("instruction", "使用说明");
		SETTINGS.put("contact", "联系我们");
	}
	private static HttpServer http;
	private static HttpsServer https;

	private Backend() {
	}

	/** The data, for a look from tests in the same JVM (lock it while reading). */
	public static State state() {
		return STATE;
	}

	/**
	 * Starts the server once, on ports 80 and 443 of the address that the hosts file gives the app's hosts
	 * (127.0.0.1 in config/hosts); later calls do nothing.
	 */
	public static synchronized void start() {
		if (http != null)
			return;
		ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		try {
			InetAddress address = InetAddress.getByName("service.example");
			https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", Backend::handle);
			https.setExecutor(pool);
			http = HttpServer.create(new InetSocketAddress(address, 80), 0);
			http.createContext("/", Backend::handle);
			http.setExecutor(pool);
		} catch (IOException | GeneralSecurityException e) {
			if (https != null)
				https.stop(0);
			http = null;
			https = null;
			throw new IllegalStateException("the backend stand-in could not listen on ports 80/443 of service.example", e);
		}
		https.start();
		http.start();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Backend stand-in listening on ports 80 (HTTP) and 443 (HTTPS) of " + http.getAddress().getAddress());
		Thread.currentThread().join();
	}

	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("config/server.p12")) {
			store.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	// ---- routes

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> params = form(ex.getRequestURI().getRawQuery());
			if (type.startsWith("application/x-www-form-urlencoded"))
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));
			if (path.equals("/api/") || path.equals("/api/index.php")) {
				if (!(ex instanceof HttpsExchange))
					synchronized (STATE) {
						STATE.cleartextCalls.add(params.get("do"));
					}
				send(ex, 200, "application/json; charset=utf-8", API.call(params.get("do"), params).toJSONString());
			} else if (path.equals("/picsrv/upload.php") || path.equals("/voicesrv/upload.php")) {
				send(ex, 200, "application/json; charset=utf-8", upload(path.startsWith("/voice"), type, body));
			} else if (path.equals("/picsrv/show.php")) {
				byte[] bytes;
				synchronized (STATE) {
					bytes = STATE.files.get(String.valueOf(params.get("key")));
				}
				if (bytes == null)
					send(ex, 404, "text/plain; charset=utf-8", "没有这张图片");
				else
					send(ex, 200, pictureType(bytes), bytes);
			} else if (path.equals("/webservice/report_crash.php")) {
				synchronized (STATE) {
					STATE.crashes.add(params);
				}
				send(ex, 200, "text/plain", "1");
			} else if (path.startsWith("/settings/") && SETTINGS.containsKey(path.substring(10).replace(".php", ""))) {
				String title = SETTINGS.get(path.substring(10).replace(".php", ""));
				String text = title.equals("版本信息") ? "当前版本：" + esc(String.valueOf(params.get("version")).split("\\?")[0])
						: title + "的内容。";
				send(ex, 200, "text/html; charset=utf-8", page(title, "<p>" + text + "</p>"));
			} else if (path.startsWith("/webapp/")) {
				send(ex, 200, "text/html; charset=utf-8", webapp(path, params));
			} else if (path.startsWith("/v3/staticmap")) { // restapi.amap.com: the map renderer
				// The real AMap static map API draws a map from the request's parameters, such as
				// location, zoom and size. This stub ignores all of them, including traffic=1, and
				// always sends the same 300 by 150 PNG in one plain colour.
				send(ex, 200, "image/png", png(300, 150, new Color(0xCFE3C8)));
			} else if (path.startsWith("/farm")) { // m1.img.srcdd.com: a picture host
				send(ex, 200, "image/png", png(100, 100, new Color(0xB0BEC5)));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", "error");
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Form and query text (UTF-8) to a map. */
	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null || text.isEmpty())
			return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	/** Keeps the part "blob" under a new key: a picture answers its url (the last segment is the key). */
	private static String upload(boolean voice, String type, byte[] body) {
		byte[] blob = type.startsWith("multipart/form-data") ? multipart(type, body).get("blob") : null;
		com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject(true);
		if (blob == null || blob.length == 0) {
			o.put("result", false);
			o.put("msg", "上传失败");
			return o.toJSONString();
		}
		String key;
		synchronized (STATE) {
			key = STATE.newFile(voice ? "v" : "p", blob);
		}
		o.put("result", true);
		o.put("msg", "");
		o.put(voice ? "voice_id" : "key", key);
		o.put("url", "http://service.example/" + (voice ? "voicesrv/" : "picsrv/") + key);
		return o.toJSONString();
	}

	/** The parts of a multipart/form-data body by name. */
	static Map<String, byte[]> multipart(String type, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, mark, 0);
		while (at >= 0) {
			int head = at + mark.length;
			int headEnd = indexOf(body, blank, head);
			int next = headEnd < 0 ? -1 : indexOf(body, mark, headEnd + blank.length);
			if (next < 0)
				break;
			String headers = new String(body, head, headEnd - head, StandardCharsets.UTF_8);
			String name = headers.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
			parts.put(name, Arrays.copyOfRange(body, headEnd + blank.length, Math.max(headEnd + blank.length, next - 2)));
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String pictureType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P')
			return "image/png";
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
			return "image/gif";
		if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8)
			return "image/jpeg";
		return "application/octet-stream";
	}

	/** A plain picture of one colour. */
	static byte[] png(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// ---- pages

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The web app: the posts by likes (人气; a row calls the page's web.chepinDetail), and a login link
	 * (web.login) for a guest. Violations are the user's cars'; traffic and trips are plain pages.
	 */
	private static String webapp(String path, Map<String, String> params) {
		if (path.startsWith("/webapp/traffic"))
			return page("路况", "<img src=\"http://restapi.amap.com/v3/staticmap?traffic=1\" width=\"100%\">");
		if (path.startsWith("/webapp/violation")) {
			StringBuilder rows = new StringBuilder();
			synchronized (STATE) {
				for (State.Car c : STATE.cars.values())
					if (String.valueOf(c.userId).equals(params.get("userid")))
						for (Map<String, Object> v : c.violations)
							rows.append("<li>").append(esc(c.carNo + " " + v.get("date") + " " + v.get("area") + " "
									+ v.get("act") + " 罚款" + v.get("money") + "元 扣" + v.get("fen") + "分 "
									+ ("0".equals(String.valueOf(v.get("handled"))) ? "未处理" : "已处理"))).append("</li>");
			}
			return page("查违章", rows.length() == 0 ? "<p>暂无违章记录。</p>" : "<ul>" + rows + "</ul>");
		}
		if (path.startsWith("/webapp/myway"))
			return page("出行方式", "<p>在首页选择你的出行方式。</p>");
		StringBuilder rows = new StringBuilder("<ol>");
		synchronized (STATE) {
			List<State.Post> posts = new java.util.ArrayList<State.Post>(STATE.posts.values());
			posts.sort((a, b) -> b.zans.size() - a.zans.size());
			for (State.Post p : posts)
				rows.append("<li><a href=\"javascript:web.chepinDetail('").append(p.id).append("')\">")
						.append(esc(p.carNo)).append(" ").append(esc(p.type)).append(" ").append(esc(p.detail))
						.append("</a> (").append(p.zans.size()).append("赞)</li>");
		}
		rows.append("</ol>");
		String uid = String.valueOf(params.get("userid"));
		if (!uid.matches("[1-9]\\d*"))
			rows.append("<p><a href=\"javascript:web.login()\">登录</a></p>");
		return page("人气车品", rows.toString());
	}
}

/*
 * Stand-in for the maker's app server at NewsAce.PREFIX_RECOMMEND_SERVER_URL (recommend catalogue,
 * notice, Craigslist patterns, import help, feed search, sign-in service) and for the outside sites
 * the app reads (sample feeds and their media, Craigslist city pages and category feeds).
 * Everything is served from the files in stubs/data/; "{BASE}" in a text file becomes http://host:port.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers HTTP requests from the files in stubs/data instead of live services: handle sends each
 * request, by its path, to the catalogue search, the sign-in, the Craigslist page and RSS
 * builders, or a plain file send, and the text send puts the request's own host in place of every
 * {BASE}. ensureStarted must run before requests can arrive, and it remembers the ports it has
 * started, so later calls for the same port do nothing.
 */
public class RecommendServer {
	private static final String PREFIX = "/newsace/Recommend/";
	private static final File DATA = new File("stubs/data");
	private static final Pattern FEED = Pattern.compile("\\{(?:[^{}]|\\{BASE\\})*\"url\"(?:[^{}]|\\{BASE\\})*\\}");
	private static final int PAGE = 10;
	private static final Set<Integer> sPorts = new HashSet<Integer>();

	/** Starts the server on 127.0.0.1:port once; a port already bound is taken as already running. */
	public static synchronized void ensureStarted(int port) {
		if (sPorts.contains(port))
			return;
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", RecommendServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "RecommendServer");
				t.setDaemon(true);
				return t;
			}));
			// the dispatcher thread takes its daemon flag from the thread that starts it
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (BindException e) {
			// already bound: assume it is running
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
		sPorts.add(port);
	}

	public static void main(String[] args) throws InterruptedException {
		int port = Integer.parseInt(args[0]);
		ensureStarted(port);
		System.out.println("RecommendServer: http://127.0.0.1:" + port + PREFIX);
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if (path.contains("..")) {
				send(ex, 404, "text/plain", "not found");
			} else if (path.equals(PREFIX + "search")) {
				send(ex, 200, "application/json", search(q.get("q"), toInt(q.get("start"))));
			} else if (path.equals(PREFIX + "login")) {
				login(ex);
			} else if (path.startsWith(PREFIX + "recommend_") && !new File(DATA, path.substring(PREFIX.length())).isFile()) {
				sendFile(ex, new File(DATA, "recommend_us.json"));
			} else if (path.startsWith(PREFIX)) {
				sendFile(ex, new File(DATA, path.substring(PREFIX.length())));
			} else if (path.startsWith("/feeds/") || path.startsWith("/media/") || path.equals("/favicon.ico")) {
				sendFile(ex, new File(DATA, path.substring(1)));
			} else if (path.startsWith("/craigslist/")) {
				craigslist(ex, path.substring("/craigslist/".length()).split("/"), q);
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} finally {
			ex.close();
		}
	}

	/** Catalogue feeds whose title or description holds the keyword (any case), 10 a page from start. */
	private static String search(String keyword, int start) throws IOException {
		String kw = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
		Map<String, String> hits = new LinkedHashMap<String, String>();
		File[] files = DATA.listFiles((d, n) -> n.startsWith("recommend_") && n.endsWith(".json"));
		Arrays.sort(files);
		for (File f : files) {
			Matcher m = FEED.matcher(read(f));
			while (m.find()) {
				String feed = m.group(), url = field(feed, "url"), title = field(feed, "title"), desc = field(feed, "description");
				if ((title + "\n" + desc).toLowerCase(Locale.ROOT).contains(kw) && !hits.containsKey(url))
					hits.put(url, String.format("{\"title\":\"%s\",\"url\":\"%s\",\"contentSnippet\":\"%s\"}", title, url, desc));
			}
		}
		List<String> all = new ArrayList<String>(hits.values());
		int from = Math.min(Math.max(start, 0), all.size());
		return "{\"data\":[" + String.join(",", all.subList(from, Math.min(from + PAGE, all.size()))) + "]}";
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	/** Sign-in: email and password, or a code, give a token derived from them; anything else is 401. */
	private static void login(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> f = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String email = f.getOrDefault("email", ""), password = f.getOrDefault("password", ""), code = f.getOrDefault("code", "");
		if ((email.isEmpty() || password.isEmpty()) && code.isEmpty()) {
			send(ex, 401, "application/json", "{\"error\":\"email and password, or a code, are required\"}");
			return;
		}
		// No account is checked in this stub: any non-empty email with any non-empty password, or
		// any code alone, signs in, and the token is only a SHA-256 of those inputs, so the same
		// inputs always give the same token, whereas a real sign-in service rejects credentials it
		// does not know.
		String token = sha256(password.isEmpty() ? email + ":code:" + code : email + ":password:" + password);
		String userId = sha256(email.isEmpty() ? code : email.toLowerCase(Locale.ROOT)).substring(0, 16);
		String name = email.isEmpty() ? "user " + userId.substring(0, 6) : email.replaceAll("@.*", "");
		send(ex, 200, "application/json", String.format("{\"token\":\"%s\",\"userId\":\"%s\",\"name\":\"%s\"}", token, userId, jsonEsc(name)));
	}

	/** city -> region page; city/cat/index.rss and city/search/cat?... -> RSS; city/sub/n.html -> a posting. */
	private static void craigslist(HttpExchange ex, String[] p, Map<String, String> q) throws IOException {
		List<String[]> categories = table("craigslist/categories.txt");
		List<String[]> postings = table("craigslist/postings.txt");
		if (p.length == 1) {
			StringBuilder sb = new StringBuilder("<html><head><title>craigslist: " + p[0] + "</title></head><body><table><tr><td id=\"main\">\n");
			for (String[] c : categories) {
				sb.append("<h4 class=\"ban\"><a href=\"").append(c[0]).append("/\">").append(c[1]).append("</a></h4>\n<ul>\n");
				for (String s : c[2].split(",")) {
					if (s.isEmpty())
						continue;
					String[] u = s.split(":", 2);
					sb.append("<li class=\"sub\"><a href=\"").append(u[0]).append(u[0].contains("?") ? "" : "/").append("\">").append(u[1]).append("</a></li>\n");
				}
				sb.append("</ul>\n");
			}
			send(ex, 200, "text/html", sb.append("</td>\n<td id=\"rightbar\">\n</td></tr></table></body></html>\n").toString());
		} else if (p.length == 3 && p[2].matches("\\d+\\.html") && toInt(p[2].replace(".html", "")) < postings.size()
				&& postings.get(toInt(p[2].replace(".html", "")))[0].equals(p[0])) {
			String[] post = postings.get(toInt(p[2].replace(".html", "")));
			send(ex, 200, "text/html", "<html><head><title>" + xmlEsc(post[3]) + "</title></head><body><h2>" + xmlEsc(post[3])
					+ (toInt(post[4]) > 0 ? " - $" + post[4] : "") + "</h2><p>" + xmlEsc(post[6]) + "</p>"
					+ (post[5].isEmpty() ? "" : "<img src=\"{BASE}/media/" + post[5] + "\">") + "</body></html>\n");
		} else if (p.length == 3 && (p[1].equals("search") || p[2].equals("index.rss"))) {
			String cat = p[1].equals("search") ? p[2] : p[1];
			// a main category covers its subcategories
			Set<String> codes = new HashSet<String>(Arrays.asList(cat));
			for (String[] c : categories)
				if (c[0].equals(cat))
					for (String s : c[2].split(","))
						if (!s.isEmpty())
							codes.add(s.split(":")[0].replaceAll(".*category=", ""));
			String kw = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
			int minAsk = toInt(q.get("minAsk")), maxAsk = toInt(q.get("maxAsk"));
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>craigslist " + p[0] + " | " + cat
					+ "</title><link>{BASE}/craigslist/" + p[0] + "/" + cat + "/</link><description>craigslist " + cat + " in " + p[0] + "</description>\n");
			for (int i = 0; i < postings.size(); i++) {
				String[] post = postings.get(i);
				int price = toInt(post[4]);
				if (!post[0].equals(p[0]) || !codes.contains(post[1]) || !(post[3] + "\n" + post[6]).toLowerCase(Locale.ROOT).contains(kw)
						|| (minAsk > 0 && price < minAsk) || (maxAsk > 0 && price > maxAsk) || ("1".equals(q.get("hasPic")) && post[5].isEmpty()))
					continue;
				String link = "{BASE}/craigslist/" + p[0] + "/" + post[1] + "/" + i + ".html";
				String desc = xmlEsc(post[6]) + (post[5].isEmpty() ? "" : xmlEsc("<br><img src=\"{BASE}/media/" + post[5] + "\">"));
				sb.append("<item><title>").append(xmlEsc(post[3])).append(price > 0 ? " - $" + price : "").append("</title><link>").append(link)
						.append("</link><guid>").append(link).append("</guid><pubDate>").append(post[2]).append("</pubDate><description>").append(desc).append("</description></item>\n");
			}
			send(ex, 200, "application/rss+xml", sb.append("</channel></rss>\n").toString());
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	private static void sendFile(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		String n = f.getName();
		String type = n.endsWith(".json") ? "application/json" : n.endsWith(".html") ? "text/html" : n.endsWith(".xml") ? "application/rss+xml"
				: n.endsWith(".atom") ? "application/atom+xml" : n.endsWith(".png") ? "image/png" : n.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
		if (type.startsWith("image/") || type.startsWith("audio/") || type.endsWith("octet-stream"))
			send(ex, 200, type, Files.readAllBytes(f.toPath()));
		else
			send(ex, 200, type, read(f));
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
		send(ex, code, type + "; charset=UTF-8", text.replace("{BASE}", base).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Lines of a "|"-separated data file, without blank and "#" lines. */
	private static List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\\|", -1));
		return rows;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> m = new HashMap<String, String>();
		if (query != null)
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String sha256(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String jsonEsc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String xmlEsc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

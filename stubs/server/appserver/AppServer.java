/*
 * Replacement for the app's server, http://app.example/, which can't be had here. It serves the
 * JSON API, the blog's RSS feed and the images from one data file (maps, cities, schools, photos,
 * posts): by default stubs/server/data.json, or the file that the setting -Duniform.data names.
 * It listens on a free port of 127.0.0.1; useAsProxy points the JVM's http.proxyHost and
 * http.proxyPort at it, so the app keeps its own URLs. It answers GET and POST alike.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Reads one JSON data file when constructed, gathers the URL paths of every school and photo image
 * in it, then serves requests on a system-chosen loopback port through handle. handle picks a
 * reply by exact or prefix path match and builds JSON, an RSS feed or a generated PNG from the
 * loaded data. A JSON error while building a reply becomes a 500 reply. The data is read once and
 * never reloaded.
 */
public class AppServer {
	public static final String DATA_SETTING = "uniform.data";
	public static final String DEFAULT_DATA = "stubs/server/data.json";

	private final HttpServer server;
	private final JSONObject data;
	private final Set<String> imagePaths = new HashSet<>();

	/** Starts with the data file that the setting names, or the default one. */
	public static AppServer start() throws IOException {
		return new AppServer(System.getProperty(DATA_SETTING, DEFAULT_DATA));
	}

	public AppServer(String dataFile) throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
			JSONObject schools = data.getJSONObject("schools");
			for (Iterator<String> it = schools.keys(); it.hasNext(); ) {
				JSONArray a = schools.getJSONArray(it.next());
				for (int i = 0; i < a.length(); i++) {
					imagePaths.add(URI.create(a.getJSONObject(i).getString("img")).getPath());
				}
			}
			JSONObject photos = data.getJSONObject("photos");
			for (Iterator<String> it = photos.keys(); it.hasNext(); ) {
				JSONArray a = photos.getJSONArray(it.next());
				for (int i = 0; i < a.length(); i++) {
					imagePaths.add(URI.create(a.getJSONObject(i).getString("img_s")).getPath());
					imagePaths.add(URI.create(a.getJSONObject(i).getString("img")).getPath());
				}
			}
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile, e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's plain HTTP connections at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/api/uniform")) {
				send(ex, 200, "application/json", maps().toString());
			} else if (path.equals("/api/uniform/locationList")) {
				send(ex, 200, "application/json", data.getJSONObject("cities").toString());
			} else if (path.startsWith("/api/uniform/m_schools/")) {
				// The map name is the rest of the path after its 23-character prefix, so
				// /api/uniform/m_schools/north looks up the schools key north. An unknown name
				// gives 404, while the photos branch below answers with an empty array.
				JSONArray schools = data.getJSONObject("schools").optJSONArray(path.substring(23));
				if (schools == null) {
					send(ex, 404, "text/plain", "no such map");
				} else {
					send(ex, 200, "application/json", new JSONObject().put("array", schools).toString());
				}
			} else if (path.startsWith("/api/uniform/m_school_photos/")) {
				JSONArray photos = data.getJSONObject("photos").optJSONArray(path.substring(29));
				send(ex, 200, "application/json", new JSONObject().put("array", photos == null ? new JSONArray() : photos).toString());
			} else if (path.equals("/blog/feed/")) {
				send(ex, 200, "application/rss+xml", feed());
			} else if (imagePaths.contains(path)) {
				send(ex, 200, "image/png", png(path));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString());
		}
	}

	/** The maps, each with the number of its schools that are shown. */
	private JSONObject maps() throws JSONException {
		JSONArray maps = new JSONArray(data.getJSONArray("maps").toString());
		for (int i = 0; i < maps.length(); i++) {
			JSONObject map = maps.getJSONObject(i);
			JSONArray schools = data.getJSONObject("schools").optJSONArray(map.getString("map"));
			int count = 0;
			for (int j = 0; schools != null && j < schools.length(); j++) {
				if (schools.getJSONObject(j).getInt("show") == 1) {
					count++;
				}
			}
			map.put("count", count);
		}
		return new JSONObject().put("array", maps);
	}

	private String feed() throws JSONException {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
				+ "<title>Blog</title><link>http://app.example/blog/</link><description>Blog</description>\n");
		JSONArray posts = data.getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			JSONObject post = posts.getJSONObject(i);
			rss.append("<item><title>").append(escape(post.getString("title")))
					.append("</title><link>").append(escape(post.getString("link")))
					.append("</link><pubDate>").append(escape(post.getString("pubDate")))
					.append("</pubDate><dc:creator>").append(escape(post.getString("creator")))
					.append("</dc:creator><description>").append(escape(post.getString("description")))
					.append("</description></item>\n");
		}
		return rss.append("</channel></rss>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A picture of one plain colour, chosen by the path. */
	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Color colour = Color.getHSBColor((path.hashCode() & 0xFF) / 255f, 0.5f, 0.9f);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, colour.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

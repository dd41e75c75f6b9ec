package naeco.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON requests to the app's server. A request runs on its own thread and its callback runs on
 * the main thread.
 */
public class NetUtil {

	public static final int GET = 0;
	public static final int POST = 1;
	/** Relative URLs are resolved against the app's server. */
	public static final String BASE_URL = "http://app.example/";

	private static Handler mainHandler;

	public interface RequestCallback {
		/** The answer, or null when no connection could be made or it is not a JSON object. */
		void result(JSONObject json);
		/** The server answered with an HTTP error status. */
		void error();
	}

	public static void init(Context context) {
		mainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * @param method GET or POST
	 * @param params form fields, or null
	 */
	public static void request(final int method, final String url, final Map<String, String> params,
							   final RequestCallback callback) {
		final Handler handler = mainHandler;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				boolean failed = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(new URL(BASE_URL), url).openConnection();
					conn.setRequestMethod(method == POST ? "POST" : "GET");
					if (params != null) {
						Uri.Builder form = new Uri.Builder();
						for (Map.Entry<String, String> e : params.entrySet()) {
							form.appendQueryParameter(e.getKey(), e.getValue());
						}
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
						out.close();
					}
					if (conn.getResponseCode() >= 400) {
						failed = true;
					} else {
						json = new JSONObject(readAll(conn.getInputStream()));
					}
					conn.disconnect();
				} catch (IOException | JSONException e) {
					json = null;
				}
				final JSONObject answer = json;
				final boolean isError = failed;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isError) {
							callback.error();
						} else {
							callback.result(answer);
						}
					}
				});
			}
		}).start();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) != -1; ) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}

/*
 * Fetches a URL with one blocking GET and returns its status, its whole body decoded as UTF-8 and
 * the URL that finally answered, wrapped in an HttpResponse.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpClient {
	/**
	 * Sends an HTTP GET and reads the whole reply. timeoutMillis bounds the connect and each read;
	 * 0 waits without a bound. Returns null when the request fails.
	 */
	public HttpResponse get(String url, int timeoutMillis) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			int status = conn.getResponseCode();
			// Statuses of 400 and up have their body on the error stream, which may be null, so
			// the read below is guarded.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
					body.write(buffer, 0, n);
				in.close();
			}
			// After redirects have been followed, getURL gives the address that answered rather
			// than the one asked for.
			return new HttpResponse(status, body.toString("UTF-8"), conn.getURL().toString());
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}

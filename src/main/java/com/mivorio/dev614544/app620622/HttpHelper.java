package com.mivorio.dev614544.app620622;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP for the downloader: open a request, look at the answer's type, copy its body to a file. */
public final class HttpHelper {

	/** Told how far a download has got; answers true to stop it. */
	public interface ProgressCallback {
		/** Bytes between two progress reports. */
		int getChunkSize();

		boolean onProgress(long bytes);

		/** The body's length, 0 when the server does not tell it. */
		void setTotalBytes(long bytes);
	}

	private HttpHelper() {
	}

	/**
	 * Sends a GET request and waits for the answer's status. An HTTP error status throws, with
	 * the status in the message.
	 *
	 * @param accept  the Accept header, or null
	 * @param headers more request headers, or null
	 */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URLConnection c = new URL(url).openConnection();
		if (!(c instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + url);
		}
		HttpURLConnection conn = (HttpURLConnection) c;
		conn.setConnectTimeout(connectTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		conn.setInstanceFollowRedirects(true);
		if (accept != null) {
			conn.setRequestProperty("Accept", accept);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		int status = conn.getResponseCode();
		if (status >= 400) {
			conn.disconnect();
			throw new IOException("HTTP " + status + " " + conn.getResponseMessage() + ": " + url);
		}
		return conn;
	}

	/** True when the answer's media type, parameters left aside, is one of the given types. */
	public static boolean matchesContentType(HttpURLConnection conn, Collection<String> types) {
		String contentType = conn.getContentType();
		if (contentType == null) {
			return false;
		}
		int semicolon = contentType.indexOf(';');
		String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim()
				.toLowerCase(Locale.ROOT);
		for (String type : types) {
			if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the body to a ".part" file beside the target, then renames it to the target, so the
	 * target only ever holds a whole download. Progress is reported every chunk and at the end.
	 * When the callback asks to stop, the part file is dropped and the method returns.
	 */
	public static void downloadToFile(HttpURLConnection conn, File file, ProgressCallback callback)
			throws IOException {
		File part = new File(file.getPath() + ".part");
		long total = conn.getContentLength();
		callback.setTotalBytes(total > 0 ? total : 0);
		long bytes = 0;
		long reported = 0;
		boolean done = false;
		try {
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					bytes += n;
					if (bytes - reported >= callback.getChunkSize()) {
						reported = bytes;
						if (callback.onProgress(bytes)) {
							return;
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (bytes != reported && callback.onProgress(bytes)) {
				return;
			}
			if (!part.renameTo(file)) {
				throw new IOException("Unable to rename " + part + " to " + file);
			}
			done = true;
		} finally {
			conn.disconnect();
			if (!done) {
				part.delete();
			}
		}
	}
}

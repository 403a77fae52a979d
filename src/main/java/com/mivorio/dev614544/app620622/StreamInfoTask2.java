package com.mivorio.dev614544.app620622;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's SHOUTcast status page: 7.html on the stream's host and port, whose body
 * reads "current,status,peak,max,unique,bitrate,song title".
 */
public class StreamInfoTask2 extends TrackInfoTask<String> {

	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Receives the lookup's outcome on the main thread. A failure calls onError with the requested
	 * URL and an error code first, then onTrackInfo with null.
	 */
	public interface DownloadListener extends TrackInfoTask.Listener {
		void onError(String url, int code);
	}

	public StreamInfoTask2(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo2 doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
					.openConnection();
			// SHOUTcast serves the status page to browsers and the stream to everyone else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return fail(ERROR_HTTP, null);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
				body.write(buffer, 0, n);
			}
			in.close();
			page = body.toString("ISO-8859-1");
			TrackInfo2 info = parse(page);
			return info != null ? info : fail(ERROR_NOT_A_STATUS_PAGE, null);
		} catch (IOException e) {
			return fail(ERROR_NETWORK, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The figures of a status page, or null when the page holds no seven comma-separated fields. */
	static TrackInfo2 parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			int[] figures = new int[6];
			for (int i = 0; i < 6; i++) {
				figures[i] = Integer.parseInt(fields[i].trim());
			}
			String title = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&#39;", "'").replace("&amp;", "&");
			return new TrackInfo2(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], title);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

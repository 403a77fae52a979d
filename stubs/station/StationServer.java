package station;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the internet radio stations the screens list: a small SHOUTcast-style server on
 * this machine. It serves
 * <ul>
 * <li>/&lt;station&gt;: a live stream of silent MP3 frames with ICY headers, for as long as the
 * client reads;</li>
 * <li>/&lt;station&gt;.pls and /&lt;station&gt;.m3u: playlists naming that stream;</li>
 * <li>/7.html: the SHOUTcast status page, "current,status,peak,max,unique,bitrate,song title",
 * counted from its real stream connections and its settings;</li>
 * <li>/tagged.mp3: a short MP3 file with an ID3v2 tag (title, artist, album, year);</li>
 * <li>/index.html: an ordinary web page.</li>
 * </ul>
 * The port is the one setting the screens' track arrays name: 8017, or the system property
 * station.port. Start it by hand with {@code java stubs/station/StationServer.java}.
 */
public class StationServer {

	public static final int PORT = Integer.getInteger("station.port", 8017);
	public static final List<String> STATIONS = Arrays.asList("jazz", "rock", "news", "classic", "talk");
	public static final String TAG_TITLE = "Stand-in Tune";
	public static final String TAG_ARTIST = "The Stand-ins";
	public static final String TAG_ALBUM = "Loopback";
	public static final String TAG_YEAR = "2026";

	/** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, 417 bytes. */
	private static final byte[] SILENT_FRAME = new byte[417];
	static {
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0xC0;
	}

	public volatile String songTitle = "Stand-in Station - Test Tone";
	public volatile int bitrate = 128;
	public volatile int maxListeners = 32;
	/** When false the status page reports no source connected. */
	public volatile boolean sourceConnected = true;
	/** When false the server publishes no status page: /7.html is its ordinary page. */
	public volatile boolean statusPagePublished = true;

	private final int port;
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peakListeners = new AtomicInteger();
	private final Set<String> uniqueListeners = new HashSet<String>();
	private ServerSocket serverSocket;
	private Thread acceptor;

	public StationServer(int port) {
		this.port = port;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		StationServer server = new StationServer(PORT);
		server.start();
		System.out.println("Station stand-in on http://localhost:" + server.port + "/ with " + STATIONS);
		Thread.currentThread().join();
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		final ServerSocket socket = serverSocket;
		acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop(socket);
			}
		}, "station-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Stops listening; the port is free again when this returns. */
	public synchronized void stop() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
			// A socket blocked in accept() is closed only once its thread has left accept().
			try {
				acceptor.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The URL of a path on this server, e.g. url("/jazz.pls"). */
	public String url(String path) {
		return "http://localhost:" + port + path;
	}

	private void acceptLoop(ServerSocket socket) {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(client);
					}
				}, "station-client");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
				// Headers are read and ignored.
			}
			OutputStream out = client.getOutputStream();
			String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
			String path = parts.length > 1 ? parts[1] : "/";
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			String name = path.startsWith("/") ? path.substring(1) : path;
			String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			if (name.equals("7.html") && statusPagePublished) {
				respond(out, "text/html", statusPage().getBytes(StandardCharsets.ISO_8859_1));
			} else if (name.equals("index.html") || name.equals("7.html") || name.isEmpty()) {
				respond(out, "text/html", "<html><body><h1>Stand-in station</h1><p>Nothing to see here.</p></body></html>"
						.getBytes(StandardCharsets.ISO_8859_1));
			} else if (name.equals("tagged.mp3")) {
				respond(out, "audio/mpeg", taggedFile());
			} else if (STATIONS.contains(base) && name.endsWith(".pls")) {
				respond(out, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + url("/" + base)
						+ "\nTitle1=Stand-in " + base + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
			} else if (STATIONS.contains(base) && name.endsWith(".m3u")) {
				respond(out, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Stand-in " + base + "\n" + url("/" + base) + "\n")
						.getBytes(StandardCharsets.UTF_8));
			} else if (STATIONS.contains(name)) {
				stream(client, out, name);
			} else {
				out.write(("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 9\r\n\r\nNot found")
						.getBytes(StandardCharsets.ISO_8859_1));
			}
			out.flush();
		} catch (IOException e) {
			// The client went away.
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	private void respond(OutputStream out, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	/** Sends silent frames until the client disconnects, counted as a listener meanwhile. */
	private void stream(Socket client, OutputStream out, String station) throws IOException {
		int now = listeners.incrementAndGet();
		peakListeners.accumulateAndGet(now, Math::max);
		synchronized (uniqueListeners) {
			uniqueListeners.add(client.getInetAddress().getHostAddress() + ":" + station);
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in " + station
					+ "\r\nicy-genre: " + station + "\r\nicy-br: " + bitrate + "\r\nicy-pub: 0\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			while (!client.isClosed()) {
				out.write(SILENT_FRAME);
				out.flush();
				// 417 bytes at 128 kbit/s last about 26 ms.
				Thread.sleep(26);
			}
		} catch (SocketException | InterruptedException e) {
			// The listener left.
		} finally {
			listeners.decrementAndGet();
		}
	}

	/** The SHOUTcast v1 status page. */
	public String statusPage() {
		int unique;
		synchronized (uniqueListeners) {
			unique = uniqueListeners.size();
		}
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.get() + ","
				+ (sourceConnected ? 1 : 0) + "," + peakListeners.get() + "," + maxListeners + "," + unique + ","
				+ bitrate + "," + songTitle + "</body></html>";
	}

	/** An ID3v2.3 tag with title, artist, album and year, then a second of silent frames. */
	private static byte[] taggedFile() throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", TAG_TITLE);
		textFrame(frames, "TPE1", TAG_ARTIST);
		textFrame(frames, "TALB", TAG_ALBUM);
		textFrame(frames, "TYER", TAG_YEAR);
		int size = frames.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0,
				(byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
		frames.writeTo(file);
		for (int i = 0; i < 38; i++) {
			file.write(SILENT_FRAME);
		}
		return file.toByteArray();
	}

	private static void textFrame(ByteArrayOutputStream out, String id, String text) throws IOException {
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		out.write(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0});
		out.write(value);
	}
}

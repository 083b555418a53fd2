package com.ixlerel.dev22199.app756175;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in, not part of the app: the remote server that the playlists name, on this machine at
 * http://localhost:8765/. It serves the files of stubs/server/files (remote tracks under /music/)
 * with the content type of their extension, a piece at a time like a slow link, so that a
 * download lasts long enough to be cancelled. It also serves a live stream at /stream, which plays
 * the remote tracks in turn, one to each new listener, and the stream's SHOUTcast-style status page
 * /7.html, computed from the stream's state: "current,status,peak,max,unique,bitrate,song" (the
 * listeners now, 1 for on air, the most at once, the room for listeners, the distinct listener
 * addresses, kbit/s, the track on air). The tests and StartApp run it through start().
 */
public class StandInServer {

	public static final int PORT = 8765;
	/** Bytes sent at a time and the pause before each further piece: about 80 KB a second. */
	static final int PIECE = 4096;
	static final long PAUSE_MS = 50;

	private static final File FILES = new File("stubs/server/files");
	private static final Map<String, String> CONTENT_TYPES = Map.of("mp3", "audio/mpeg", "html", "text/html");
	static final int MAX_LISTENERS = 32;
	static final int BITRATE = 128;

	/** The live stream's state; guarded by the class. */
	private static int tracksPlayed;
	private static String song = "";
	private static int listeners;
	private static int peakListeners;
	private static final Set<String> listenerAddresses = new HashSet<String>();

	/**
	 * Starts the server unless it runs already. Robolectric loads this class once per sandbox, so
	 * the mark that it runs is a system property, which all sandboxes share.
	 */
	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperty(StandInServer.class.getName()) != null)
				return;
			HttpServer server;
			try {
				server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			} catch (IOException e) {
				throw new IllegalStateException("The stand-in server cannot listen on port " + PORT, e);
			}
			server.createContext("/", StandInServer::serveFile);
			server.createContext("/stream", StandInServer::serveStream);
			server.createContext("/7.html", StandInServer::serveStatus);
			server.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task, "StandInServer");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
			System.setProperty(StandInServer.class.getName(), "http://localhost:" + PORT + "/");
		}
	}

	private static void serveFile(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			File file = new File(FILES, path);
			if (path.contains("..") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String name = file.getName();
			send(exchange, CONTENT_TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"),
					Files.readAllBytes(file.toPath()));
		} finally {
			exchange.close();
		}
	}

	/** A new listener gets the next remote track, which is then on air, and counts while it is sent. */
	private static void serveStream(HttpExchange exchange) throws IOException {
		File[] tracks = new File(FILES, "music").listFiles();
		Arrays.sort(tracks);
		File track;
		synchronized (StandInServer.class) {
			track = tracks[tracksPlayed++ % tracks.length];
			song = track.getName().substring(0, track.getName().lastIndexOf('.'));
			peakListeners = Math.max(peakListeners, ++listeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			send(exchange, "audio/mpeg", Files.readAllBytes(track.toPath()));
		} finally {
			synchronized (StandInServer.class) {
				listeners--;
			}
			exchange.close();
		}
	}

	private static void serveStatus(HttpExchange exchange) throws IOException {
		String status;
		synchronized (StandInServer.class) {
			status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ","
					+ BITRATE + "," + song;
		}
		try {
			send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** Sends data with the given content type, a piece at a time. */
	private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
		try {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, data.length);
			OutputStream body = exchange.getResponseBody();
			for (int at = 0; at < data.length; at += PIECE) {
				if (at > 0)
					Thread.sleep(PAUSE_MS);
				body.write(data, at, Math.min(PIECE, data.length - at));
				body.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

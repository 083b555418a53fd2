package com.ixlerel.dev22199.app756175;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in, not part of the app: the remote server that the playlists name, on this machine at
 * http://localhost:8765/. It serves the files of stubs/server/files (remote tracks under /music/)
 * with the content type of their extension, a piece at a time like a slow link, so that a
 * download lasts long enough to be cancelled. The tests and StartApp run it through start().
 */
public class StandInServer {

	public static final int PORT = 8765;
	/** Bytes sent at a time and the pause before each further piece: about 80 KB a second. */
	static final int PIECE = 4096;
	static final long PAUSE_MS = 50;

	private static final File FILES = new File("stubs/server/files");
	private static final Map<String, String> CONTENT_TYPES = Map.of("mp3", "audio/mpeg", "html", "text/html");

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
			// The live stream (/stream) and its status page (/7.html) get contexts of their own here.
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
			String type = CONTENT_TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
			exchange.getResponseHeaders().set("Content-Type", type);
			byte[] data = Files.readAllBytes(file.toPath());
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
		} finally {
			exchange.close();
		}
	}
}

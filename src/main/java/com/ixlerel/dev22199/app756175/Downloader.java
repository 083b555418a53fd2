package com.ixlerel.dev22199.app756175;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET. A file that is not complete, because of an error or
 * because the listener stopped it, is removed.
 */
public class Downloader {

	public interface DownloadListener {
		/** Bytes read at a time; asked once the total is known. */
		int getBufferSize();

		/** Bytes so far; returning true stops the download. */
		boolean onProgress(long bytes);

		/** The length the server announced, 0 when it gave none. */
		void setTotalBytes(long total);
	}

	/**
	 * Throws an IOException with a message when the server answers with an error status or with one
	 * of the unacceptable MIME types, before anything is written.
	 */
	public static void download(String fromUri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int status = connection.getResponseCode();
			// Integer division: 204 gives 2 and passes, while 304 or 404 gives 3 or 4 and throws.
			if (status / 100 != 2)
				throw new IOException(fromUri + ": HTTP " + status + " " + connection.getResponseMessage());
			String contentType = connection.getContentType();
			// Drops parameters: "text/html; charset=utf-8" gives "text/html"; a missing header
			// gives "".
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
			if (unacceptableMimeTypes != null)
				for (String refused : unacceptableMimeTypes)
					if (refused.equalsIgnoreCase(mimeType))
						throw new IOException(fromUri + ": refused " + mimeType + " in place of the file");
			// An unknown length comes back as -1 and is clamped to 0, as the listener contract
			// says.
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[listener.getBufferSize()];
				long bytes = 0;
				boolean stopped = false;
				for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					// The listener is asked after each write, so the chunk that triggered the stop
					// is already in the file.
					stopped = listener.onProgress(bytes);
				}
				// A listener stop counts as incomplete, so its file is deleted too.
				complete = !stopped;
			} finally {
				// Also runs when a read or write throws, so no partial file is left.
				if (!complete)
					file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}

/*
 * Fetches the status page from the stream's own host and port, pulls the seven fields out of its
 * body with a regex, and hands them to its own Listener wrapped in a LookupResult. The constructor
 * passes null as the tag listener and onPostExecute is overridden, so the base class's tag
 * delivery is not used.
 */
package com.ixlerel.dev22199.app756175;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's status on its server's SHOUTcast-style status page,
 * scheme://host:port/7.html, whose body reads "current,status,peak,max,unique,bitrate,song".
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	/** Gets the status, or null when the lookup failed. */
	public interface Listener {
		void onResult(LookupResult result);
	}

	/**
	 * Six numeric fields of one to nine digits each, then the song. The song may contain commas or
	 * line breaks (DOTALL), and the greedy .* runs to the last </body>.
	 */
	private static final Pattern STATUS_BODY = Pattern.compile(
			"<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final int TIMEOUT_MILLIS = 10000;

	private final Listener listener;

	public StreamInfoTask(Listener listener) {
		super(null);
		this.listener = listener;
	}

	@Override
	String[] lookUp(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// Only protocol, host and port are kept. A stream URL without a port gives -1, which makes
		// the new URL use the protocol's default port.
		HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
				stream.getPort(), "/7.html").openConnection();
		// SHOUTcast servers give the page to browsers only.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try (InputStream in = connection.getInputStream()) {
			// The \A delimiter makes next() return the whole body; an empty body becomes "" and
			// fails the match.
			Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
			Matcher status = STATUS_BODY.matcher(body.hasNext() ? body.next() : "");
			if (!status.find())
				return null;
			String[] fields = new String[7];
			for (int i = 0; i < fields.length; i++)
				fields[i] = status.group(i + 1);
			return fields;
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String[] fields) {
		// A failed match, or a lookup that doInBackground caught, reaches the listener as null.
		listener.onResult(fields != null ? new LookupResult(fields) : null);
	}
}

package com.ixlerel.dev22199.app756175;

/**
 * A live stream's status as its server reports it: listeners, bitrate, whether it is on air, and
 * the song playing.
 */
public class LookupResult {

	/**
	 * Seven fields, with an empty song, so the empty result's getSongTitle returns "" rather than
	 * null.
	 */
	private static final LookupResult EMPTY = new LookupResult(new String[] { "0", "0", "0", "0", "0", "0", "" });

	public final int currentListeners;
	/** Not 0 while the stream is on air. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/** The fields in the order of a SHOUTcast status page: current, status, peak, max, unique, bitrate, song. */
	LookupResult(String[] fields) {
		currentListeners = Integer.parseInt(fields[0]);
		status = Integer.parseInt(fields[1]);
		peakListeners = Integer.parseInt(fields[2]);
		maxListeners = Integer.parseInt(fields[3]);
		uniqueListeners = Integer.parseInt(fields[4]);
		bitrate = Integer.parseInt(fields[5]);
		songTitle = fields[6];
	}

	/** The one result that stands for "nothing looked up"; the screens compare it by identity. */
	public static LookupResult empty() {
		// Always the same instance, so == against it is reliable.
		return EMPTY;
	}

	/** The song on air, "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}

package com.ixlerel.dev22199.app756175;

/**
 * Formats playback times for the screens' time labels.
 */
public class TimeFormatter {

	/** For example 0 gives "0:00", 75000 gives "1:15" and 3723000 gives "1:02:03"; below 0 counts as 0. */
	public static String format(int ms) {
		// Rounds down to whole seconds, so 1999 ms shows as "0:01". Hours are not capped: 90000000
		// gives "25:00:00".
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
	}
}

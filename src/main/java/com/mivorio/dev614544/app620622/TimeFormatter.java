package com.mivorio.dev614544.app620622;

import java.util.Locale;

/** Formats a playback position. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 0 gives "0:00", 65000 "1:05". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

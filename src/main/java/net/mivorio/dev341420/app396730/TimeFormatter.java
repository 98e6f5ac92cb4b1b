/*
 * Turns milliseconds into minutes and seconds, e.g. 125000 gives "2:05"; minutes never roll into
 * hours, so 3723000 gives "62:03".
 */
package net.mivorio.dev341420.app396730;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public class TimeFormatter {
    /** Milliseconds as "m:ss"; a negative time gives "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

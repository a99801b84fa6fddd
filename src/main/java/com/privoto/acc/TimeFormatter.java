/*
 * Formats a duration in milliseconds as a clock string; a negative duration prints as "0:00".
 */
package com.privoto.acc;

import java.util.Locale;

final class TimeFormatter
{
    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; for example 61000 gives "1:01".
     */
    static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 once hours show: 3725000 ms is 3725 s, which gives 1 hour, 62 % 60 =
        // 2 minutes and 5 seconds, or "1:02:05".
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

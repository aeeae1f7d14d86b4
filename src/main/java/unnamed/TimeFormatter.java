/*
 * Static helpers with no shared state. format(long) turns seconds into a three-field timer, and
 * formatDuration feeds it the gap between two dates. The Date formatters apply a pattern in the
 * default locale, and parse reads epoch milliseconds, falling back to the current time.
 */
package unnamed;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts of call timers, call durations and message times, and the date a received message carries.
 */
public class TimeFormatter {

    /**
     * Elapsed seconds as HH:MM:SS, e.g. 75 gives "00:01:15".
     */
    public static String format(long seconds) {
        // Locale.US keeps ASCII digits whatever the device language. Hours do not wrap, so 90000
        // seconds gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * The hour of a message sent today, otherwise its day.
     */
    public static String format(Date date) {
        if (date == null) {
            return "";
        }
        String pattern = DateUtils.isToday(date.getTime()) ? "HH:mm" : "dd MMM";
        // A new SimpleDateFormat is built on every call because the class is not thread-safe, so
        // one shared instance would need locking.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatTime(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * A call with no end yet lasts 00:00:00.
     */
    public static String formatDuration(Date start, Date end) {
        // An end before the start also gives zero rather than a negative time.
        if (start == null || end == null || end.before(start)) {
            return format(0);
        }
        // Integer division drops partial seconds. For example, 1999 ms gives "00:00:01".
        return format((end.getTime() - start.getTime()) / 1000);
    }

    /**
     * The date of a received message, as epoch milliseconds; a message that carries none, or none
     * that reads, is dated now.
     */
    public static Date parse(String text) {
        // isEmpty also covers null, and isDigitsOnly rejects a minus sign, so null, empty or
        // signed text all fall back to now.
        if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
            return new Date(Long.parseLong(text));
        }
        return new Date();
    }
}

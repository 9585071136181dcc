package model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A date value (NSDate); written in XML as an ISO 8601 UTC time. */
public class DateValue extends JsonValue {
    /** Seconds since 2001-01-01 UTC, the reference date of track-sample times, in Unix milliseconds. */
    static final long REFERENCE_MILLIS = 978307200000L;

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public Date date;

    public DateValue(Date date) {
        this.date = date;
    }

    /** The date of a time given in seconds since 2001-01-01 UTC. */
    public static Date toDate(double seconds) {
        return new Date(REFERENCE_MILLIS + (long) (seconds * 1000));
    }

    static String format(Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    static Date parse(String text) throws java.text.ParseException {
        synchronized (dateFormat) {
            return dateFormat.parse(text.trim());
        }
    }

    @Override void appendXml(StringBuilder sb, int depth) {
        element(sb, depth, "date", format(date));
    }

    @Override public String toString() { return String.valueOf(date); }

    @Override public boolean equals(Object o) {
        return o instanceof DateValue && date.equals(((DateValue) o).date);
    }

    @Override public int hashCode() { return date.hashCode(); }
}

package it.dordalix.booktab.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * SimpleDateFormat keeps mutable state, so these shared instances are not safe to use from
     * several threads at once.
     */
    public static SimpleDateFormat SDF_RFC1036 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    public static SimpleDateFormat SDF_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static SimpleDateFormat SDF_ISO8601_BT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    public static SimpleDateFormat SDF_ISO8601_PYTHON = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.US);
    public static SimpleDateFormat SDF_ITALIAN = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat SDF_ITALIAN_SHORT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    /**
     * Parse a RFC 3339 date/time string
     *
     * @param rfc3339Date the date/time string in RFC 3339 format
     * @return the parsed date
     * @throws ParseException          if the date/time string is not in valid format
     * @throws IndexOutOfBoundsException
     */
    public static Date parseRFC3339Date(String rfc3339Date) throws ParseException, IndexOutOfBoundsException {
        // Returned unchanged only if no branch assigns it, which never happens; every path either
        // parses or throws.
        Date parsedDate = new Date();
        if (rfc3339Date.endsWith("Z")) {
            try {
                // The trailing Z is stripped so the pattern can parse the rest, with the zone
                // forced to UTC instead.
                rfc3339Date = rfc3339Date.substring(0, rfc3339Date.length() - 1);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = simpleDateFormat.parse(rfc3339Date);
            } catch (java.text.ParseException e) { // If format is "....T00:00:00.000Z"
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                simpleDateFormat.setLenient(true);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                parsedDate = simpleDateFormat.parse(rfc3339Date);
            }
        } else {
            // Remove the colon from the time zone offset
            int offsetIndex = Math.max(rfc3339Date.lastIndexOf('-'), rfc3339Date.lastIndexOf('+'));
            String firstPart = rfc3339Date.substring(0, offsetIndex);
            String lastPart = rfc3339Date.substring(offsetIndex);
            String finalDate;
            // Either side of Greenwich Mean Time
            lastPart = lastPart.substring(0, lastPart.indexOf(':')) +
                    lastPart.substring(lastPart.indexOf(':') + 1);
            // "2020-01-01T18:57:28-05:00" becomes "2020-01-01T18:57:28-0500", which the Z pattern
            // accepts.
            finalDate = firstPart + lastPart;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            try {
                // Try to format "....T18:57:28-05:00"
                parsedDate = simpleDateFormat.parse(finalDate);
            } catch (java.text.ParseException y) { // If format is "....T00:00:00.000-05:00"
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.US);
                simpleDateFormat.setLenient(true);
                parsedDate = simpleDateFormat.parse(withMillis(finalDate));
            }
        }
        return parsedDate;
    }

    /**
     * The date with its fraction of a second cut to three digits: SimpleDateFormat reads the
     * fraction as a count of milliseconds, so "28.123456" would be 123 seconds late.
     */
    public static String withMillis(String date) {
        return date.replaceFirst("(\\.\\d{3})\\d+", "$1");
    }

/**
 * Formats a millisecond count as h:mm:ss; 3723000 gives "1:02:03".
 */
public static String milliToTime(int milli){
        int seconds = milli / 1000,
        minutes = seconds / 60,
        hours = minutes / 60;

        seconds %= 60;
        minutes %= 60;
        // Hours wrap at 60 rather than 24, so 61 hours prints as 1.
        hours %= 60;

        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

        }

/**
 * Parses "h:mm:ss" with an optional ",ms" suffix; "1:02:03,5" gives 3723005. Fewer than three
 * colon parts throw ArrayIndexOutOfBoundsException, and int overflows above about 596 hours.
 */
public static int millsFromString(String time){
        int result = 0;
        String[] down = time.split(":");
        result += Integer.parseInt(down[0]) * 60 * 60 * 1000;
        result += Integer.parseInt(down[1]) * 60 * 1000;
        down = down[2].split(",");
        result += Integer.parseInt(down[0]) * 1000;
        if(down.length > 1) result += Integer.parseInt(down[1]);
        return result;
}

}

/*
 * Tries each pattern in order with the US locale and returns the first date that parses.
 */
package com.vellerio.minchawiqisarsouar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 (an RSS pubDate) or ISO 8601.
 */
public class DateParser {
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"
    };

    /** The date, or null when it is in none of the formats. */
    public static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                // The first pattern that parses wins. Example: "2020-01-01T10:00:00.000Z" fails
                // the first ISO pattern at the dot and then matches the one with milliseconds. The
                // text must not be null.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return null;
    }
}

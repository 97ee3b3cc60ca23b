package com.gallatix.commons.date;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Date formats.
 *
 */
public final class DateUtils {

    private static final String ISO8601_DISPLAY_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * Hide the constructor.
     */
    private DateUtils() {
        // not used
    }

    /**
     * Get a new ISO 8601 format of date, time and offset, such as <code>2026-12-10T17:59:56+01:00</code>.
     *
     * @return the date format, a new one each call since date formats are not thread safe
     */
    public static DateFormat getISO8601DateFormatForDisplay() {
        return new SimpleDateFormat(ISO8601_DISPLAY_PATTERN);
    }
}

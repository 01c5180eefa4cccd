package com.mivorio.dev137436.app443479;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format the feed's rows are stamped with, in UTC.
 */
final class DateHelper {
    private DateHelper() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String formatDate(Date date) {
        return format().format(date);
    }

    static String getCurrentDateString() {
        return formatDate(new Date());
    }

    /** The date, or null when the text is not in the format. */
    static Date parseDate(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}

package com.evnelia.market.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formatting and parsing in the device's time zone.
 */
public class DateUtil {

    public static final TimeZone CHINA_TIMEZONE = TimeZone.getTimeZone("GMT+08:00");

    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /** The time in millis of the text read with the first pattern that fits it. */
    public static long parseDate(String text, String[] patterns) throws ParseException {
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern).parse(text).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    /** The current time as yyyyMMddHHmmss. */
    public static String getMMZoneTimestamp() {
        return format(System.currentTimeMillis(), "yyyyMMddHHmmss");
    }
}

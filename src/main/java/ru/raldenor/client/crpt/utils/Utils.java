/*
 * Static helpers for the client: pretty-printed JSON through one shared Jackson mapper,
 * blank-string checks, minute arithmetic on dates, and formatting and parsing of two fixed
 * date-time patterns. The SimpleDateFormat objects are shared statics, so each format or parse
 * call locks on the format object first. Parsing reports text that does not match by returning
 * null instead of throwing.
 */
package ru.raldenor.client.crpt.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * The Z is quoted, so it is matched as a literal character and the time is read in the
     * formatter's default time zone.
     */
    private static final SimpleDateFormat dateTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static Logger logger = LoggerFactory.getLogger(Utils.class);
    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Writer built from the shared mapper, so it uses the same configuration but indents its
     * output.
     */
    private static ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();

    /**
     * Returns null both for a null object and when serialization fails; the failure is logged,
     * never rethrown.
     */
    public static String objToJSON(Object o) {
        String json = null;
        if(o != null){
            try {
                json = writer.writeValueAsString(o);
            } catch (IOException ex) {
                logger.error(ex.getMessage(),ex);
            }
        }
        return json;
    }

    public static ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Null, "" and whitespace-only strings such as "   " all count as empty.
     */
    public static boolean isEmpty(String s){
        return s == null || s.trim().isEmpty();
    }

    /**
     * Calendar.add carries over into hours and days: 23:30 plus 45 minutes gives 00:15 on the next
     * day, and negative minutes move backwards.
     */
    public static Date addMinutesToDate(Date date,int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }

    /**
     * Null gives null; otherwise day.month.year and a 24-hour time, separated by a space.
     */
    public static String toDateTimeString(Date d) {
        if (d == null)
            return null;
        Calendar date = Calendar.getInstance();
        date.setTime(d);

        synchronized (dateTimeFormat) { // a SimpleDateFormat is not safe across threads
            return dateTimeFormat.format(d.getTime());
        }
    }

    public static Date parseDateTime(String s) { return parseDateTime(s, false); }

    /**
     * With ignoreTime the result is midnight of the parsed day in the default time zone; text that
     * does not match gives null.
     */
    public static Date parseDateTime(String s, boolean ignoreTime) {
        Calendar result = parse(s, dateTimeFormat, ignoreTime);
        return result != null? result.getTime(): null;
    }

    public static Date parseDateTimeZone(String s) {
        Calendar result = parse(s, dateTimeZoneFormat, false);
        return result != null? result.getTime(): null;
    }

    /**
     * Locks on the given format because SimpleDateFormat keeps internal parse state; a caller that
     * passes its own format is locked the same way.
     */
    public static Calendar parse(String s, DateFormat dateFormat, boolean ignoreTime) {
        Date date;
        try {
            synchronized (dateFormat) {
                date = dateFormat.parse(s);
            }
        } catch (ParseException ex) {
            return null;
        }
        Calendar result = GregorianCalendar.getInstance();
        result.setTime(date);
        // Clears every field below the day, so 14:07:09.500 becomes 00:00:00.000 on the same date.
        if (ignoreTime)
        {
            result.set(Calendar.HOUR_OF_DAY, 0);
            result.set(Calendar.MINUTE, 0);
            result.set(Calendar.SECOND, 0);
            result.set(Calendar.MILLISECOND, 0);
        }
        return result;
    }
}

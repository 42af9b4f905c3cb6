/*
 * Helpers for terminal data: rounding an amount to an int, a null-or-empty check, and parsing a
 * compact timestamp into midnight of its day.
 */
package ru.raldenor.pinpad.eftpos;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Utils {

    /**
     * Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2; null gives 0, and intValue
     * keeps only the low 32 bits of larger results.
     */
    public static int roundTo(Double amount)
    {
        return (amount == null) ? 0 : Long.valueOf(Math.round(amount.doubleValue())).intValue();
    }

    /**
     * Only null and "" count as empty here, so " " is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Synchronized on the class because the SimpleDateFormat is shared; returns null for text that
     * does not match the pattern.
     */
    public static synchronized Date parseDate(String s) {
        Calendar result = parse(s, dateFormat, true);
        return result != null? result.getTime(): null;
    }

    private static Calendar parse(String s, DateFormat dateFormat, boolean ignoreTime) {
        Date date;
        try {
            date = dateFormat.parse(s);
        } catch (ParseException ex) {
            return null;
        }
        Calendar result = GregorianCalendar.getInstance();
        result.setTime(date);
        if (ignoreTime) {
            result.set(Calendar.HOUR_OF_DAY, 0);
            result.set(Calendar.MINUTE, 0);
            result.set(Calendar.SECOND, 0);
            result.set(Calendar.MILLISECOND, 0);
        }
        return result;
    }

    /**
     * Pattern for 14 digits of year, month, day, hour, minute and second.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

}

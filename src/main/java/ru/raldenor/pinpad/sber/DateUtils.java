package ru.raldenor.pinpad.sber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Joins the terminal's date and time fields. Only digits count: the date is yyyyMMdd (8),
     * yyMMdd (6) or MMdd (4, this year); the time is HHmmss (6) or HHmm (4). Anything else gives
     * null.
     */
    public static Date parseDateTime(String date, String time) {
        if (date == null || time == null)
            return null;
        String d = date.replaceAll("\\D", ""), t = time.replaceAll("\\D", "");
        String datePattern;
        switch (d.length()) {
            case 8: datePattern = "yyyyMMdd"; break;
            case 6: datePattern = "yyMMdd"; break;
            case 4:
                datePattern = "yyyyMMdd";
                d = Calendar.getInstance().get(Calendar.YEAR) + d;
                break;
            default: return null;
        }
        String timePattern;
        switch (t.length()) {
            case 6: timePattern = "HHmmss"; break;
            case 4: timePattern = "HHmm"; break;
            default: return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(datePattern + timePattern);
        format.setLenient(false);
        try {
            return format.parse(d + t);
        } catch (ParseException e) {
            return null;
        }
    }
}

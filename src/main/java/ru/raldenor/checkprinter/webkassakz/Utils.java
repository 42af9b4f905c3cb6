/*
 * Holds the one shared Jackson mapper and a pretty-printing writer built from it, used to
 * serialize and parse requests and responses, plus date and rounding helpers.
 */
package ru.raldenor.checkprinter.webkassakz;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static Logger logger = LoggerFactory.getLogger(Utils.class);

    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Pretty printing makes the JSON that is logged and sent multi-line.
     */
    private static ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();

    /**
     * A null input and a serialization failure both return null; the failure is logged first.
     */
    public static String objToJSON(Object obj){
        String res = null;
        if(obj != null) {
            try {
                res = writer.writeValueAsString(obj);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                return null;
            }
        }
        return res;
    }

    public static ObjectMapper getMapper(){
        return mapper;
    }

    /**
     * Uses the default time zone; negative minutes move the date back.
     */
    public static Date addMinutesToDate(Date date, int minutes){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    /**
     * Null gives 0; Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
     */
    public static long roundTo(Double value){
        return value == null ? 0 : Math.round(value);
    }

    /**
     * Ceiling first, then rounding: 1.2 becomes 2.0, then 2.
     */
    public static long roundUp(Double value){
        return Utils.roundTo(Math.ceil(value));
    }

}

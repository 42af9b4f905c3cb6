/*
 * Static helpers used across the client: date parsing and formatting with fixed patterns, price
 * and tax arithmetic through BigDecimal, rounding, local IP lookup, JSON through one shared
 * Jackson mapper, paired Bluetooth listing, form-encoded and multipart HTTP POSTs, log file lookup
 * and sleeping. Each date parser goes through parse, which returns a Calendar or null on a bad
 * string. The formatters and the mapper are static fields shared by every caller.
 */
package ru.raldenor.client.android.v3.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    protected static Logger                            logger         = LoggerFactory
            .getLogger(Utils.class);

    /**
     * These format instances are static, so every call to the matching parse or format method uses
     * the same object.
     */
    private static final SimpleDateFormat              dateFormat     = new SimpleDateFormat(
            "dd.MM.yyyy");
    private static final SimpleDateFormat              dateTimeFormat = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm:ss");
    private static final SimpleDateFormat              timeFormat     = new SimpleDateFormat(
            "HH:mm:ss");
    /**
     * A compact pattern with no separators, used by parseDate2.
     */
    private static final SimpleDateFormat              dateFormat2    = new SimpleDateFormat(
            "yyyyMMddHHmmss");
    /**
     * A pattern with a literal T between date and time and no time zone, used by parseDate3.
     */
    private static final SimpleDateFormat              dateFormat3    = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss");
    private static final SimpleDateFormat              dateFormat4    = new SimpleDateFormat(
            "yyyy.MM.dd");

    /**
     * Parses dd.MM.yyyy and returns the start of that day in the default time zone, or null when
     * the text does not parse.
     */
    public static Date parseDate(final String dateStr) {
        final Calendar result = parse(dateStr, dateFormat, true);
        return result != null ? result
                .getTime() : null;
    }

    /**
     * The compact pattern includes a time, but the time is cleared afterwards, so only the day
     * survives.
     */
    public static Date parseDate2(final String dateStr) {
        final Calendar result = parse(dateStr, dateFormat2, true);
        return result != null ? result
                .getTime() : null;
    }

    public static Date parseDate3(final String dateStrFrm) {
        if (dateStrFrm == null) {
            return null;
        }
        // Input is cut to at most 21 characters before parsing, and here the time of day is kept,
        // unlike in the other parsers.
        final String dateStr = dateStrFrm.length() > 21 ? dateStrFrm.substring(0, 21) : dateStrFrm;
        final Calendar result = parse(dateStr, dateFormat3, false);
        return result != null ? result
                .getTime() : null;
    }

    /**
     * The time read from the text is cleared as well, so this returns midnight of the parsed day,
     * just like parseDate.
     */
    public static Date parseDateTime(final String dateStr) {
        final Calendar result = parse(dateStr, dateTimeFormat, true);
        return result != null ? result
                .getTime() : null;
    }

    /**
     * When flagDropTime is set, hour, minute, second and millisecond are zeroed to give the start
     * of that day; a ParseException becomes null, which each public wrapper passes on as a null
     * Date.
     */
    private static Calendar parse(final String dateStr, final DateFormat dFormat,
            final boolean flagDropTime) {
        try {
            final Date d = dFormat.parse(dateStr);
            final Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(d);
            if (flagDropTime) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            }

            return cal;
        } catch (final ParseException e) {
            return null;
        }
    }

    public static String toDateString(final Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar
                .getInstance();
        cal.setTime(date);
        // The text comes from the shared static formatter in the default time zone; a null date
        // gives null.
        return dateFormat
                .format(date.getTime());
    }

    public static String toDate4String(final Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar
                .getInstance();
        cal.setTime(date);
        return dateFormat4
                .format(date.getTime());
    }

    public static String toTimeString(final Date date) {
        if (date == null) {
            return null;
        }
        final Calendar cal = Calendar
                .getInstance();
        cal.setTime(date);
        return timeFormat
                .format(date.getTime());
    }

    public static String toDateTimeString(final Date date) {
        if (date == null) {
            return null;
        }
        final Calendar cal = Calendar
                .getInstance();
        cal.setTime(date);
        return dateTimeFormat
                .format(date.getTime());
    }

    /**
     * The product is exact, then divided by 100 and cut toward zero by intValue: cost 1999 at 15
     * percent gives 29985/100 = 299.85, returned as 299; a null or zero cost returns 0 early.
     */
    public static Integer calcPricePercent(final Integer cost, final Integer percent) {
        if (cost == null || cost == 0) {
            return 0;
        }
        return new BigDecimal(cost).multiply(new BigDecimal(percent))
                .divide(new BigDecimal(100)).intValue();
    }

    /**
     * Takes the tax contained in a gross price: cost divided by (100 + rate) to 10 places, times
     * rate, rounded half up to 2 places. For 100.0 at 20 that is 0.8333333333 * 20 = 16.666666666,
     * giving 16.67, and a zero rate or zero cost gives 0.
     */
    public static Double calcNDSForPrice(final Double cost, final Integer ndsPercent) {
        if (cost == null || cost == 0) {
            return 0d;
        }
        if (ndsPercent == 0) {
            return 0d;
        }
        return new BigDecimal(cost)
                .divide(new BigDecimal(ndsPercent + 100d), 10, BigDecimal.ROUND_HALF_UP)
                .multiply(new BigDecimal(ndsPercent)).setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    /**
     * Ceiling first, then roundTo turns it into an int: 0.34 becomes 1.0 and then 1.
     */
    public static int roundUp(final Double count) {
        return roundTo(Math.ceil(count.doubleValue()));
    }

    public static int roundTo(final Double count) {
        if (count == null) {
            return 0;
        } else {
            // Math.round returns a long here and intValue keeps its low 32 bits; a null count
            // gives 0.
            return Long.valueOf(Math.round(count)).intValue();
        }
    }

    /**
     * A null value is treated as 0.0; the double is turned into a BigDecimal with its exact binary
     * value, so roundTo(1.005, 2) gives 1.0, not 1.01.
     */
    public static Double roundTo(Double d, final int numDroppedDigits) {
        if (d == null) {
            d = 0.0;
        }
        return roundTo(new BigDecimal(d.doubleValue()), numDroppedDigits);
    }

    public static Double roundTo(final BigDecimal value, final int numDroppedDigits) {
        // numDroppedDigits is the number of decimal places kept, rounding half up: 3.14159 with 2
        // gives 3.14.
        return value.setScale(numDroppedDigits, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order, telling IPv4 from IPv6 by the absence of a colon. IPv6 results lose any %zone suffix
     * and are upper-cased, so fe80::1a2b%wlan0 becomes FE80::1A2B. Any exception, and no match at
     * all, both give an empty string rather than null.
     */
    public static String getClientIP(boolean bv4) {
        try {
            for (final Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                final NetworkInterface ni = en.nextElement();
                for (final Enumeration<InetAddress> enumIpAddr = ni
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        final String sAddress = inetAddress.getHostAddress();
                        final boolean isIPv4 = sAddress.indexOf(':') < 0;

                        if (bv4) {
                            if (isIPv4) {
                                return sAddress;
                            }
                        } else {
                            if (!isIPv4) {
                                final int delim = sAddress.indexOf('%'); // drop IPv6 zone suffix
                                return delim < 0 ? sAddress.toUpperCase()
                                        : sAddress.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (final Exception ex) {
        } // exceptions are ignored
        return "";
    }

    /**
     * A null object gives null without calling Jackson; a serialization error is logged and also
     * gives null; output is pretty-printed.
     */
    public static String objToJSON(Object obj) {
        String result = null;
        if (obj != null) {
            try {
                result = writer.writeValueAsString(obj);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                return null;
            }
        }
        return result;
    }

    /**
     * One mapper is shared by parseMessage, getMapper and the writer below, so configuration done
     * through getMapper affects every JSON call made through this class.
     */
    protected static ObjectMapper      mapper = new ObjectMapper();
    protected static ObjectWriter      writer = mapper.writer().withDefaultPrettyPrinter();

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static <T> T parseMessage(final String str, final Class<T> toValueType)
            throws IOException {
        // Null, empty or whitespace-only text returns null without parsing; malformed JSON makes
        // Jackson throw IOException.
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        return mapper.readValue(str, toValueType);
    }

    public static <T> T parseMessage(final String str, final TypeReference<T> toValueTypeRef)
            throws IOException {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        return mapper.readValue(str, toValueTypeRef);
    }

    /**
     * Maps each bonded device's hardware address to its name, which may be null; with no Bluetooth
     * adapter the map is empty.
     */
    public static Map<String, String> getBluetoothDevices() throws IOException {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final Map<String, String> result = new HashMap<>();
        if (mBluetoothAdapter != null) {
            // get list of devices (paired)
            final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice mDevice : pairedDevices) {
                String deviceName = mDevice.getName();
                result.put(mDevice.getAddress(), deviceName);
                logger.info("Bluetooth device: " + mDevice.getAddress() + ", name: "
                        + deviceName);
            }
        }
        return result;
    }

    /**
     * Performs POST calls to given URL with given parameters
     * 
     * @param requestURL
     *            URL address which accept POST calls
     * @param postDataParams
     *            Map with POST data arguments
     * @return String object which contains response to POST call
     */
    public static String performPostCall(String requestURL, Map<String, String> postDataParams)
            throws Exception {

        URL url = new URL(requestURL);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Both connect and read time out after 30 seconds.
        conn.setReadTimeout(30000);
        conn.setConnectTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // The form body is written as UTF-8 and the streams closed before getResponseCode, which
        // completes the request and waits for the status.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        try {
            writer.write(getPostDataString(postDataParams));

            writer.flush();
        } finally {
            writer.close();
            os.close();
        }
        int responseCode = conn.getResponseCode();

        String response = "";

        // Only status 200 counts as success; any other code, other 2xx included, disconnects and
        // throws with the code in the message.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Lines are joined without their line breaks, so a multi-line body comes back as one
            // line; the reader uses the platform default charset.
            while ((line = br.readLine()) != null) {
                response += line;
            }
            br.close();
        } else {
            conn.disconnect();
            throw new Exception("ERROR: server response code is " + responseCode);
        }
        conn.disconnect();
        return response;
    }

    /**
     * Builds key=value pairs joined by &, in the map's iteration order, with both sides
     * URL-encoded as UTF-8 so a space becomes +; an empty map gives an empty string.
     */
    private static String getPostDataString(Map<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Uploads files with a description as a multipart/form-data POST request.
     */
    public static void sendFileToServer(final String urlWeb, final Map<File, String> fileList,
            final String description) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(urlWeb).openConnection();

        // A random UUID serves as the boundary between parts, since it is unlikely to occur in the
        // data.
        final String boundary = UUID.randomUUID().toString();

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        final DataOutputStream request = new DataOutputStream(connection.getOutputStream());

        // Each part opens with --boundary, then headers, a blank line and the content ending in
        // CRLF; the body ends with --boundary--.
        request.writeBytes("--" + boundary + "\r\n");

        // description field
        request.writeBytes("Content-Disposition: form-data; name=\"description\"\r\n\r\n");
        request.write((description + "\r\n").getBytes(StandardCharsets.UTF_8));

        for (File file : fileList.keySet()) {
            request.writeBytes("--" + boundary + "\r\n");
            // Every file goes under the field name file[], and the filename sent is the map value,
            // not the File's own name; parts carry no Content-Type header.
            request.write(("Content-Disposition: form-data; name=\"file[]\"; filename=\""
                    + fileList.get(file) + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));

            // Each file is read fully into memory before it is written to the request.
            request.write(FileUtils.readFileToByteArray(file));
            request.writeBytes("\r\n");
        }
        request.writeBytes("--" + boundary + "--\r\n");

        request.flush();
        request.close();

        // Get Response
        int statusCode = connection.getResponseCode();
        // Any status other than 200 throws IOException after disconnecting, and the response body
        // is never read.
        connection.disconnect();
        if (statusCode != 200) {
            throw new IOException("Не удалось отправить файл. Код: "+statusCode);
        }
    }

    /**
     * Paths are relative, so they resolve against the process working directory; only files that
     * exist are returned, in the listed order.
     */
    public static List<File> getLogFileList() {
        List<File> result = new ArrayList<>(); 
        final String[] names = { "logs/ytc-client.log", "logs/egais.log", "logs/eftpos.log", "logs/front.log" };
        File logs;
        for (final String name : Arrays.asList(names)) {
            logs = new File(name);
            if (logs.exists()) {
                result.add(logs);
            }
        }
        return result;
    }
    
    /**
     * On interrupt, the sleep ends early and the interrupt flag is set again so the caller can
     * still detect it.
     */
    public static void sleepThred(final long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

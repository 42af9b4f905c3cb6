package ru.raldenor.pinpad.sber;

import java.security.SecureRandom;

public class Utils {
    private static final SecureRandom random = new SecureRandom();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * A random 32-bit value (any int, negative ones included: it is read as unsigned).
     */
    public static int generateDWORD() {
        return random.nextInt();
    }

    /**
     * The value read as unsigned, in decimal, left-padded with zeros to len digits; a longer number
     * keeps its last len digits, so the field is always len characters.
     */
    public static String intToUnsignedString(int value, int len) {
        String s = Integer.toUnsignedString(value);
        if (s.length() > len)
            return s.substring(s.length() - len);
        return zeroPad(s, len);
    }

    /**
     * Decimal, left-padded with zeros to len digits (a minus sign goes first); a longer number is
     * kept whole.
     */
    public static String intToString(int value, int len) {
        if (value < 0)
            return "-" + zeroPad(Long.toString(-(long) value), len - 1);
        return zeroPad(Integer.toString(value), len);
    }

    private static String zeroPad(String s, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    /**
     * Four bytes, least significant first; null gives zeros.
     */
    public static byte[] makeLsbDword(Integer value) {
        int v = value == null ? 0 : value;
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /**
     * Upper-case hex, two characters a byte, no separators; null gives "".
     */
    public static String printHexBinary(byte[] data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        return sb.toString();
    }
}

package ru.raldenor.client.android.v3.utils;

public class HexUtil {

    /**
     * Two hex digits a byte, no separators: the inverse of byteToHex. For example "0aff" gives
     * {0x0A, 0xFF}.
     */
    public static byte[] hexToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Two uppercase hex digits a byte, no separators. For example {0x0A, 0xFF} gives "0AFF".
     */
    public static String byteToHex(byte[] bytes) {
        StringBuilder str = new StringBuilder();
        for (byte b : bytes) {
            str.append(String.format("%02X", b & 0xFF));
        }
        return str.toString();
    }

    /**
     * Each byte becomes two lowercase hex digits, separated by spaces, with no trailing space. For
     * example {0x0A, 0xFF} gives "0a ff". An empty array gives "".
     */
    public static String convertBytesToHex(byte[] bytes) {
        StringBuilder str = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns a signed byte into 0..255, so (byte) -1 gives "ff" and not
            // "ffffffff".
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }

            str.append(hex + " ");
        }

        return str.toString().trim();
    }
}

/*
 * Static text helpers: Base64, joining, two-column padding for fixed-width lines, blank checks,
 * and AES encryption of strings to hex with a key built from a password. The two-column helpers
 * use Utils.roundUp to size a line to a whole number of column widths. The cipher pair uses
 * HexUtil for the hex form, so decodeWithPassword reverses encodeWithPassword only when given the
 * same password.
 */
package ru.raldenor.client.android.v3.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    public static String base64(final byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * A null list gives null and an empty list gives an empty string; the separator goes in only
     * once the builder holds text, so a leading empty element adds none: ["", "a"] joins to "a".
     */
    public static String join(final List<String> aArr, final String sSep) {
        if (aArr == null) {
            return null;
        }
        final StringBuilder sbStr = new StringBuilder();
        for (final String s : aArr) {
            if (sbStr.length() > 0) {
                sbStr.append(sSep);
            }
            sbStr.append(s);
        }
        return sbStr.toString();
    }

    public static String twoColumn(final String s1, final String s2, final int columnWidth) {
        // Example: "Total" and "12.50" with width 32 give (5+5+1)/32 = 0.34, rounded up to 1, so
        // the line is 32 characters; unlike the overload below, null strings are not mapped to
        // empty here.
        final double d = (s1.length() + s2.length() + 1) * 1d / columnWidth;
        final int columns = Utils.roundUp(d);
        return twoColumn(s1, s2, columns * columnWidth, ' ');
    }

    public static String twoColumn(final String s1, final String s2, final int width,
            final char padChar) {
        final String c1 = s1 == null ? "" : s1;
        final String c2 = s2 == null ? "" : s2;
        // The +1 reserves at least one pad character: texts of 10 characters in width 32 give
        // 1*32-10 = 22 pads, but texts totalling exactly 32 give ceil(33/32) = 2 widths, so the
        // line grows to 64 with 32 pads.
        final int padSize = Utils.roundUp((c1.length() + c2.length() + 1) * 1d / width) * width
                - c1.length() - c2.length();
        // A pad of one character is appended directly; longer pads are built by generate.
        if (padSize <= 1) {
            return c1 + padChar + c2;
        } else {
            return c1 + generate(padChar, padSize) + c2;
        }
    }

    public static String generate(final char sym, final int count) {
        // Zero or negative counts give an empty string.
        if (count <= 0) {
            return "";
        } else {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < count; i++) {
                sb.append(sym);
            }
            return sb.toString();
        }
    }

    public static boolean isEmpty(final String str) {
        // Whitespace-only text counts as empty as well as null.
        return str == null || str.trim().isEmpty();
    }

    public static String encodeWithPassword(final String text, final String password)
            throws GeneralSecurityException {
        // The key is the password's bytes in the platform default charset; AES accepts only 16, 24
        // or 32 byte keys, so other lengths make init throw InvalidKeyException, and "AES" alone
        // leaves mode and padding to the provider's default.
        final SecretKeySpec secretKeySpec = new SecretKeySpec(password.getBytes(), "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        final byte[] encryptedByte = cipher.doFinal(text.getBytes());
        return HexUtil.byteToHex(encryptedByte);
    }

    public static String decodeWithPassword(final String data, final String password)
            throws GeneralSecurityException {
        final byte[] decryptedByte = HexUtil.hexToByte(data);
        final SecretKeySpec secretKeySpec = new SecretKeySpec(password.getBytes(), "AES");
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        final byte[] decryptedData = cipher.doFinal(decryptedByte);
        // Bytes are turned back into text with the platform default charset, matching the encoding
        // side only when both run with the same default.
        return new String(decryptedData);
    }

}

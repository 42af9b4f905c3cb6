package ru.raldenor.client.crpt.utils;

import java.util.Objects;

public class MrcUtils {
    private static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"%&'*+-./_,:;=<>?";

    /**
     * Only "GROUP" and "UNIT" are accepted; any other value, null included, throws.
     */
    public static Integer decodeMrcFromMark(String mark,String packTypeEnum)
    {
        if(Objects.equals(packTypeEnum, "GROUP")) return decodeMarkBlock(mark);
        if(Objects.equals(packTypeEnum, "UNIT")) return decodeMarkPack(mark);
        throw new IllegalStateException("Неизвестный тип");
    }

    // Four base-80 digits at positions 21..24 of the mark
    private static int decodeMarkPack(String code) {
        // Reads a base-80 number where each character's digit is its index in alphabet. For example,
        // "AABA" gives 0+0+1*80+0 = 80. The mark must be at least 25 characters long, or substring
        // throws.
        char[] c = code.substring(21,25).toCharArray();
        int res = 0;
        for(int i=0;i<4;i++)
        {
            res+=(int)(alphabet.indexOf(c[i])*Math.pow(80, 3-i));
        }
        return res;
    }

    private static int decodeMarkBlock(String code) {
        int start = code.indexOf("\u001d8005") + 5;
        int end = code.lastIndexOf("\u001d");
        return Integer.parseInt(code.substring(start, end));
    }
}

/*
 * Lays out fixed-width receipt text. threeColumn splits a row into left, four-character middle and
 * right-aligned right columns, spilling overflow onto a second line. twoColumn pushes two strings
 * apart with filler. The remaining helpers pad, repeat characters and test for blank text.
 */
package ru.raldenor.checkprinter.webkassakz;

import java.util.Arrays;
import java.util.List;

public class StringUtils {

    /**
     * Left width depends on the line width: width 32 gives 15, so right is 32-15-4=13; width 42
     * gives 29 and right 9; width 50 gives 32 and right 14.
     */
    public static List<String> threeColumn(String leftPart, String middlePart, String rightPart, int width) {
        int wLeft = 0;
        if (width < 42) {
            wLeft = 15;
        } else if (width > 48) {
            wLeft = 32;
        } else {
            wLeft = 29;
        }
        int wRight = width - wLeft - 4;


        String leftFirst = StringUtils.appendSpace(leftPart, ' ', wLeft, false);
        String leftSecond = "";
        // A 35-character left text with wLeft 29 keeps 28 characters plus a space; the other 7 go
        // to line two, which is not wrapped again and may exceed the width.
        if (leftFirst.length() > wLeft) {
            int cutPos = wLeft - 1;
            leftSecond = leftFirst.substring(cutPos);
            leftFirst = leftFirst.substring(0, cutPos) + " ";
        }

        String middleFirst = StringUtils.appendSpace(middlePart, ' ', 4, false);
        String middleSecond = "";
        // A middle text longer than four keeps three characters plus a separating space.
        if (middleFirst.length() > 4) {
            middleSecond = middleFirst.substring(3);
            middleFirst = middleFirst.substring(0, 3) + " ";
        }


        // Padding is prepended, right-aligning the text; on overflow a leading space separates it
        // from the middle column.
        String rightFirst = StringUtils.appendSpace(rightPart, ' ', wRight, true);
        String rightSecond = "";
        if (rightFirst.length() > wRight) {
            int cutPos = wRight - 1;
            rightSecond = rightFirst.substring(cutPos);
            rightFirst = " " + rightFirst.substring(0, cutPos);
        }


        String line1 = leftFirst + middleFirst + rightFirst;

        // isEmpty trims, so a whitespace-only remainder adds no second line.
        if (StringUtils.isEmpty(leftSecond) && StringUtils.isEmpty(middleSecond) && StringUtils.isEmpty(rightSecond)) {
            return Arrays.asList(line1);
        } else {
            String line2 = StringUtils.appendSpace(leftSecond, ' ', wLeft, false) +
                    StringUtils.appendSpace(middleSecond, ' ', 4, false) +
                    StringUtils.appendSpace(rightSecond, ' ', wRight, true);
            return Arrays.asList(line1, line2);
        }

    }


    /**
     * Pads up to len but never truncates longer input; left=true pads on the left.
     */
    public static String appendSpace(String s, char ch, int len, boolean left) {
        if(s == null) {
            s = "";
        }

        while (s.length() < len) {
            if(left) {
                s = ch + s;
            } else {
                s += ch;
            }
        }
        return s;
    }


    /**
     * Width grows to the smallest multiple of width that leaves one filler character: left 30 and
     * right 10 at width 32 need 41, giving 64.
     */
    public static String twoColumn(String leftPart, String rightPart, int width){
        if(leftPart == null) leftPart = "";
        if(rightPart == null) rightPart = "";
        return twoColumn(leftPart, rightPart, (int)Utils.roundUp(((leftPart.length() + rightPart.length() + 1)*1.0)/width)*width, ' ');
    }

    public static String twoColumn(String leftPart, String rightPart, int width, char ch){

        if(leftPart == null) leftPart = "";
        if(rightPart == null) rightPart = "";

        // Left 10 and right 5 at width 32: ceil(16/32)=1, so 32-15=17 filler characters fill the
        // line exactly.
        int spaceNum = (int)Utils.roundUp(((leftPart.length() + rightPart.length() + 1)*1.0)/width)*width - leftPart.length() - rightPart.length();

        if(spaceNum <= 1){
            return leftPart + ch + rightPart;
        } else {
            return leftPart + StringUtils.generate(ch, spaceNum) + rightPart;
        }
    }


    public static String generate(char s, int times) {
        // Zero or negative counts give an empty string.
        if(times <= 0) return "";
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < times; i ++) result.append(s);
        return result.toString();
    }



    public static boolean isEmpty(String s){
        return s == null || s.trim().isEmpty();
    }
}

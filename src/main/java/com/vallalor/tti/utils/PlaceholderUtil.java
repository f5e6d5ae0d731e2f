package com.vallalor.tti.utils;

public class PlaceholderUtil {

    public static String replacePlaceholder(String tmp, int data) {
        return replacePlaceholder(tmp, data + "");
    }

    /**
     * This replaces only the first "~". If there is none, indexOf returns -1 and substring throws.
     */
    public static String replacePlaceholder(String tmp, String data) {
        int placeHolderIndex = tmp.indexOf("~");
        tmp = tmp.substring(0, placeHolderIndex) + data
                + tmp.substring(placeHolderIndex + 1);
        return tmp;
    }

    /**
     * Values fill the "~" markers from left to right. If a value itself contains "~", that marker
     * will be filled by the next value in the list.
     */
    public static String replacePlaceholders(String tmp, String[] list) {
        for (String string : list) {
            tmp = replacePlaceholder(tmp, string);
        }

        return tmp;
    }
}

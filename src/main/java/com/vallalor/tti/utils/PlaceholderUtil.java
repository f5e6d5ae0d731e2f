/*
 * Fills "~" placeholders in order: each call replaces only the first remaining one, so "~ of ~"
 * with {"3","5"} gives "3 of 5".
 */
package com.vallalor.tti.utils;

public class PlaceholderUtil {

    public static String replacePlaceholder(String text, int data) {
        return replacePlaceholder(text, data + "");
    }

    public static String replacePlaceholder(String text, String data) {
        // With no "~" left, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        int placeHolderIndex = text.indexOf("~");
        text = text.substring(0, placeHolderIndex) + data
                + text.substring(placeHolderIndex + 1);
        return text;
    }

    public static String replacePlaceholders(String text, String[] list) {
        for (String string : list) {
            text = replacePlaceholder(text, string);
        }

        return text;
    }
}

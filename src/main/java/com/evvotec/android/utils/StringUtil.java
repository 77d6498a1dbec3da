package com.evvotec.android.utils;

public class StringUtil {

    /**
     * True for null, empty and blank text.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}

package com.evvotec.android.utils;

public class AppConstant {

    /**
     * The page where a user registers for a serial key.
     */
    public static final String serialKeyURL = "http://127.0.0.1:18765/register";
}

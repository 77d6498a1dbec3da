/*
 * Lets code without a Context of its own reach the application, which is null until
 * WhiteLabelApplication.onCreate has run.
 */
package com.evvotec.android.utils;

import android.content.Context;

import com.evvotec.android.application.WhiteLabelApplication;

public class ContextHolder {

    /**
     * The application context.
     */
    public static Context getContext() {
        return WhiteLabelApplication.getInstance();
    }
}

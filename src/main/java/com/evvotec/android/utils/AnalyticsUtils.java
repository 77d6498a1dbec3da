/*
 * Records one screen view named for app startup, using the Google Analytics tracker obtained as a
 * system service from the shared application context.
 */
package com.evvotec.android.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsUtils {

    // The name of the app startup event
    private static final String APP_START_EVENT = "App startup";

    public static void trackStartup() {
        Tracker tracker = (Tracker) ContextHolder.getContext().getSystemService("GOOGLE_ANALYTICS");
        tracker.setScreenName(APP_START_EVENT);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}

/*
 * Keeps the running Application in a static field set in onCreate, so static helpers can reach it
 * without a Context of their own. It also builds an analytics Tracker on first request and hands
 * it out through getSystemService under the GOOGLE_ANALYTICS name, passing every other name to the
 * platform.
 */
package com.evvotec.android.application;

import android.app.Application;
import android.content.SharedPreferences;

import com.evvotec.android.R;
import com.evvotec.android.utils.AnalyticsUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class WhiteLabelApplication extends Application {

    /**
     * Name under which getSystemService answers the app's analytics Tracker.
     */
    public static final String GOOGLE_ANALYTICS = "GOOGLE_ANALYTICS";

    private static WhiteLabelApplication instance;

    private Tracker tracker;

    public static WhiteLabelApplication getInstance() {
        return instance;
    }

    /**
     * The app's settings, such as DispenserButtonEnabled and getSampleButtonEnabled.
     */
    public static SharedPreferences getSharedPreferences() {
        return instance.getSharedPreferences("WhiteLabelSettings", MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before trackStartup runs, so getInstance and getSharedPreferences work from that
        // call on; until this line getInstance answers null.
        instance = this;
        AnalyticsUtils.trackStartup();
    }

    public String getAppId() {
        return getString(R.string.app_id);
    }

    @Override
    public Object getSystemService(String name) {
        if (GOOGLE_ANALYTICS.equals(name)) {
            // The lock stops two threads from each building a Tracker on the first request, so
            // every caller gets the same one.
            synchronized (this) {
                if (tracker == null) {
                    tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
                }
                return tracker;
            }
        }
        return super.getSystemService(name);
    }
}

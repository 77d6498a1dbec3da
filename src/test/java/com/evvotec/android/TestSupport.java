package com.evvotec.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evvotec.android.application.WhiteLabelApplication;
import com.google.android.gms.analytics.Tracker;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs the backend stand-in around each test and the app's AsyncTasks in line, so that a test
 * sees a request's answer after idling the main looper.
 */
public class TestSupport extends ExternalResource {

    public BackendServer backend;

    @Override
    protected void before() throws Throwable {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        backend = BackendServer.start();
    }

    @Override
    protected void after() {
        backend.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on other threads (loaders). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    public static void disconnectNetwork() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The screen names the app's Tracker was sent. */
    public static List<String> screenViews() {
        Tracker tracker = (Tracker) RuntimeEnvironment.getApplication()
                .getSystemService(WhiteLabelApplication.GOOGLE_ANALYTICS);
        List<String> names = new ArrayList<String>();
        for (Map<String, String> hit : tracker.getHits()) {
            names.add(hit.get("&cd"));
        }
        return names;
    }
}

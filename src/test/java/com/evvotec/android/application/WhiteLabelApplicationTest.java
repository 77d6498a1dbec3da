/*
 * Checks that starting the application sends exactly one screen view, "App startup", to its
 * analytics tracker. No backend rule is needed for this.
 */
package com.evvotec.android.application;

import static org.junit.Assert.assertEquals;

import com.evvotec.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WhiteLabelApplicationTest {

    @Test
    public void startupIsReportedToAnalytics() {
        assertEquals(Collections.singletonList("App startup"), TestSupport.screenViews());
    }
}

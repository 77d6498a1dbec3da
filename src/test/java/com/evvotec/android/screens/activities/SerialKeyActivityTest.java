/*
 * Tests the serial key screen: a submitted key goes to the backend as a GET request, and each
 * failure path ends in its own message. The rule's backend records request lines, which
 * serialKeyRequests() counts, and it refuses the key PAINT-7731. Other tests cover the keyboard's
 * Go action and Enter key, an empty field, no network, a stopped backend, and the registration
 * link both with and without an app to open it.
 */
package com.evvotec.android.screens.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evvotec.android.R;
import com.evvotec.android.TestSupport;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.utils.AppConstant;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SerialKeyActivityTest {

    @Rule
    public TestSupport support = new TestSupport();

    private SerialKeyActivity activity;
    private EditText keyField;

    @Before
    public void startScreen() {
        activity = Robolectric.buildActivity(SerialKeyActivity.class).setup().get();
        keyField = activity.findViewById(R.id.serial_key_view_input_et);
    }

    private String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null means no alert dialog has been shown yet in this test.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private int serialKeyRequests() {
        int count = 0;
        for (String request : support.backend.getRequests()) {
            // Only serial key checks are counted, and other requests the screen may make are
            // ignored.
            count += request.startsWith("GET /serialKey?") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void submittedKeyIsCheckedByTheBackendAndRefused() {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // The keyboard is checked only after 300 ms of looper time, so it may be raised by delayed
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(imm).isSoftInputVisible());

        keyField.setText("PAINT-7731");
        activity.findViewById(R.id.submit_button).performClick();
        // The progress dialog is up right after the click and closes once the idle below handles
        // the answer.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.idle();
        assertFalse(progress.isShowing());

        // The entered key is sent as the token, together with the app type and app id, as the
        // first request.
        assertEquals("GET /serialKey?token=PAINT-7731&appType=2&appId=1042", support.backend.getRequests().get(0));
        assertEquals(activity.getString(R.string.alert_incorrect_serial_key), latestAlertMessage());
        // A refused key leaves the stored flag unset and the screen open.
        assertFalse(UserSharedPreferences.getInstance(activity).getBoolean(UserSharedPreferences.IS_SERIAL_KEY_ADDED, false));
        assertFalse(activity.isFinishing());

        // The alert hides the keyboard; OK on it brings the keyboard back.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void keyboardGoAndOneEnterPressEachSendOnce() {
        keyField.setText("PAINT-7731");
        keyField.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestSupport.idle();
        assertEquals(1, serialKeyRequests());

        // One Enter press sends both a down and an up event, yet only one more request follows,
        // for a total of two.
        keyField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keyField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.idle();
        assertEquals(2, serialKeyRequests());
    }

    @Test
    public void emptyKeyIsRefusedWithoutARequest() {
        // Nothing was typed, so the key is empty: the alert shows and no request is sent.
        activity.findViewById(R.id.submit_button).performClick();
        TestSupport.idle();

        assertEquals(activity.getString(R.string.alert_incorrect_serial_key), latestAlertMessage());
        assertEquals(0, serialKeyRequests());
    }

    @Test
    public void withoutNetworkOnlyTheAlertShows() {
        // With no active network the check fails before any request is made, so only the network
        // alert appears.
        TestSupport.disconnectNetwork();
        keyField.setText("PAINT-7731");
        activity.findViewById(R.id.submit_button).performClick();
        TestSupport.idle();

        assertEquals(activity.getString(R.string.alert_on_network_not_available), latestAlertMessage());
        assertEquals(0, serialKeyRequests());
    }

    @Test
    public void backendDownGivesTheApplicationErrorToast() {
        // Stopping the backend makes the request fail outright, and the screen shows a toast
        // instead of an alert.
        support.backend.stop();
        keyField.setText("PAINT-7731");
        activity.findViewById(R.id.submit_button).performClick();
        TestSupport.idle();

        assertEquals(activity.getString(R.string.alert_on_application_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void linkOpensTheRegistrationPageOrNamesIt() {
        activity.findViewById(R.id.serial_key_view_link_textView).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The first click opens the page directly through a VIEW intent for the registration URL.
        assertEquals(AppConstant.serialKeyURL, opened.getDataString());

        // Where nothing can open it, the dialog names the address.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no registered activity resolves, so the screen falls back to a dialog.
        activity.findViewById(R.id.serial_key_view_link_textView).performClick();
        assertTrue(latestAlertMessage().contains(AppConstant.serialKeyURL));
    }
}

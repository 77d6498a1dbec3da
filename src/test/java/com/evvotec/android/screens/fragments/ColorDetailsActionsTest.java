/*
 * Covers the actions on the colour details screen for the Sand Dune colour. These are sharing a
 * rendered picture behind a storage permission, sending an order to the backend, opening the
 * sample page, and opening the complementary colours, impressions and paint screens. Each test
 * starts the screen through ColorDetailsFragmentTest.start, and some tests first set shared
 * preferences that decide which buttons show. Requests are read from the rule's server and alerts
 * from the latest alert dialog. Started screens come from the activity's shadow and are then built
 * with the same intent to check what they show.
 */
package com.evvotec.android.screens.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvotec.android.R;
import com.evvotec.android.TestSupport;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.screens.activities.ColorDetailsActivity;
import com.evvotec.android.screens.activities.ComplementaryColorsActivity;
import com.evvotec.android.screens.activities.ImpressionsActivity;
import com.evvotec.android.screens.activities.PaintActivity;
import com.evvotec.android.screens.activities.WebviewActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColorDetailsActionsTest {

    @Rule
    public TestSupport support = new TestSupport();

    /**
     * Returns the screen already set up; the test that recreates the screen calls the helper
     * itself to keep the controller.
     */
    private static ColorDetailsActivity start() {
        return ColorDetailsFragmentTest.start(ColorDetailsFragmentTest.sandDune(), true).get();
    }

    private static String latestAlertMessage() {
        // Called only where an alert is expected to have been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void sharingAsksForStorageFirst() {
        ColorDetailsActivity activity = start();
        activity.findViewById(R.id.shareButton).performClick();

        // The share click only asks for permission, with request code 1. Robolectric records that
        // request as a started activity, and nothing else is started.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void grantedStorageSharesThePictureOfTheColour() throws Exception {
        ColorDetailsActivity activity = start();
        activity.findViewById(R.id.shareButton).performClick();
        // The grant is set on the application, and the result callback is called by hand with the
        // same code 1, as the system would after the dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent, which sends one image as a stream URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Decodes the shared file through the content resolver so that its pixels can be checked.
        Bitmap bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(picture));
        // The action bar stands in the bottom 64 pixels; left of the logo only the colour shows there.
        for (int x = 0; x < 700; x++) {
            for (int y = 960; y < 1024; y++) {
                // Sand Dune is #E8D9B5, so its red channel is 0xE8 = 232, above the 200 bound.
                // Rows 960 to 1023 are the 64-pixel band, so the picture is 1024 pixels tall.
                assertTrue(Color.red(bitmap.getPixel(x, y)) > 200);
            }
        }
        // The actions bar is visible on screen again after the picture is made.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.colorActionsBar).getVisibility());
    }

    @Test
    public void orderIsSentForTheAppAndConfirmed() {
        // The flag is committed before start(), so the new screen reads it and shows the order
        // button.
        WhiteLabelApplication.getSharedPreferences().edit().putBoolean("DispenserButtonEnabled", true).commit();
        ColorDetailsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orderButton).getVisibility());

        activity.findViewById(R.id.orderButton).performClick();
        TestSupport.idle();
        // The order is a POST that carries the app id, and it is the first request the backend
        // saw.
        assertEquals("POST /users/registeredUsers/resetFromApp?appId=1042", support.backend.getRequests().get(0));
        assertEquals(activity.getString(R.string.alert_reset_successful), latestAlertMessage());
    }

    @Test
    public void orderThatFailsOrHasNoNetworkSaysSo() {
        ColorDetailsActivity activity = start();
        // Stopping the backend after the screen starts makes the order request fail, and the
        // failure alert follows.
        support.backend.stop();
        activity.findViewById(R.id.orderButton).performClick();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.alert_reset_failed), latestAlertMessage());

        TestSupport.disconnectNetwork();
        activity.findViewById(R.id.orderButton).performClick();
        // No idle is needed here: with no network the alert shows at once, before any request.
        assertEquals(activity.getString(R.string.alert_on_network_not_available), latestAlertMessage());
    }

    @Test
    public void orderAnswerAfterTheScreenIsRecreatedIsDropped() {
        ActivityController<ColorDetailsActivity> controller = ColorDetailsFragmentTest.start(ColorDetailsFragmentTest.sandDune(), true);
        controller.get().findViewById(R.id.orderButton).performClick();
        // The answer is handled only on the idle after recreate(), so it arrives once the clicked
        // screen is gone, and no alert may appear.
        controller.recreate();
        TestSupport.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void getSampleOpensTheSamplePage() {
        // The sample flag is stored as the string "true", not a boolean, along with the page URL.
        WhiteLabelApplication.getSharedPreferences().edit().putString("getSampleButtonEnabled", "true")
                .putString("getSampleURL", "http://127.0.0.1:18765/samples").commit();
        ColorDetailsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.getSampleButton).getVisibility());
        activity.findViewById(R.id.getSampleButton).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        // Building the web view screen from the started intent loads the URL into its WebView, the
        // first child of the content view.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18765/samples", shadowOf(webView).getLastLoadedUrl());
        // Opening the sample page reports the "GetSample" screen to analytics.
        assertTrue(TestSupport.screenViews().contains("GetSample"));

        WhiteLabelApplication.getSharedPreferences().edit().putString("getSampleButtonEnabled", "false").commit();
        // With the flag set to "false", a fresh screen keeps the button INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, start().findViewById(R.id.getSampleButton).getVisibility());
    }

    @Test
    public void colourScreensOpenWithTheColour() {
        ColorDetailsActivity activity = start();
        activity.findViewById(R.id.complementaryColorsButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ViewGroup swatches = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(ComplementaryColorsActivity.class, intent)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        // The swatches are the first two children. Each channel of the second colour equals max
        // plus min minus the first colour's channel, for example green 232 + 181 − 217 = 196 =
        // 0xC4.
        assertEquals(Color.parseColor("#E8D9B5"), ((ColorDrawable) swatches.getChildAt(0).getBackground()).getColor());
        assertEquals(Color.parseColor("#B5C4E8"), ((ColorDrawable) swatches.getChildAt(1).getBackground()).getColor());

        activity.findViewById(R.id.impressionsButton).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        // The colour travels to the impressions screen as a serialized ColorPicker under
        // "color_details".
        assertEquals("Sand Dune", ((ColorPicker) intent.getSerializableExtra("color_details")).color_name);
        View shown = ((ViewGroup) Robolectric.buildActivity(ImpressionsActivity.class, intent).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // The impressions screen's first content child takes the colour's value as its background.
        assertEquals(Color.parseColor("#E8D9B5"), ((ColorDrawable) shown.getBackground()).getColor());

        activity.findViewById(R.id.paintButton).performClick();
        // Only the start of PaintActivity is checked; that screen itself is not built.
        assertEquals(PaintActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

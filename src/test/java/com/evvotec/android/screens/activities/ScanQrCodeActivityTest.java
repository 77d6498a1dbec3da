/*
 * Drives the QR scanner screen under Robolectric by feeding synthetic preview frames to the shadow
 * camera, then checks how the activity ends. Each test starts the screen through setup(), so the
 * scanner view has already opened its camera; camera() reads that private field by reflection.
 * frame() draws a QR code into an NV21 buffer. The tests cover a readable code, a blank frame,
 * releasing the camera on stop, and the menu's info and home items.
 */
package com.evvotec.android.screens.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.evvotec.android.R;
import com.evvotec.android.TestSupport;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

@RunWith(RobolectricTestRunner.class)
public class ScanQrCodeActivityTest {

    @Rule
    public TestSupport support = new TestSupport();

    private ActivityController<ScanQrCodeActivity> controller;
    private ScanQrCodeActivity activity;

    @Before
    public void startScreen() {
        controller = Robolectric.buildActivity(ScanQrCodeActivity.class).setup();
        activity = controller.get();
    }

    private Camera camera() {
        ZBarScannerView scanner = activity.findViewById(R.id.scanner_view);
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** An NV21 preview frame of the camera's preview size: the code's modules dark on white. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
        // so a 640 by 480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 in the chroma bytes means no colour; the luma plane is then filled light by the next
        // line.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 235);
        if (text != null) {
            // The code is drawn as a square in the top-left corner, as large as the shorter side
            // allows.
            int side = Math.min(size.width, size.height);
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Each dark module sets only its luma byte, at index y times the frame
                        // width plus x.
                        nv21[y * size.width + x] = 16;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void scannedCodeEndsTheScreenWithItsText() throws Exception {
        // Opening the screen already reported it to analytics under "QR Scanner".
        assertTrue(TestSupport.screenViews().contains("QR Scanner"));
        Camera camera = camera();
        shadowOf(camera).invokePreviewCallback(frame(camera, "FANDECK 12 / COLOUR 3041"));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("FANDECK 12 / COLOUR 3041",
                shadowOf(activity).getResultIntent().getStringExtra(ScanQrCodeActivity.QR_CODE_EXTRA));
    }

    @Test
    public void frameWithoutCodeKeepsScanning() throws Exception {
        Camera camera = camera();
        shadowOf(camera).invokePreviewCallback(frame(camera, null));

        assertFalse(activity.isFinishing());
        // The same Camera object is still held, so a frame without a code does not reopen the
        // camera.
        assertEquals(camera, camera());
    }

    @Test
    public void cameraIsReleasedWhenTheScreenStops() {
        Camera camera = camera();
        controller.pause().stop();

        // Pausing and stopping the screen must release the camera, which the shadow records.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void backCancelsAndInfoOpensTheDialog() {
        shadowOf(activity).clickMenuItem(R.id.info);
        TestSupport.idle();
        // The dialog fragment is committed through the main looper, hence the idle before the
        // lookup by tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("InfoDialogFragment") instanceof InfoDialogFragment);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The home item finishes the screen with RESULT_CANCELED, so no scanned text is returned.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}

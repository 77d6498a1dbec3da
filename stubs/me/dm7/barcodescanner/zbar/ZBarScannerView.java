/*
 * Stand-in for the zbar ZBarScannerView: the served zbar AAR runs only with its native Android
 * libraries. This view holds the camera preview with the project's ViewFinderView over it, runs
 * android.hardware.Camera between startCamera() and stopCamera(), and decodes each preview frame
 * (NV21) with ZXing; the first QR code found goes to the ResultHandler.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import me.dm7.barcodescanner.core.ViewFinderView;

public class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private final SurfaceView preview;
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private ResultHandler resultHandler;

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        addView(preview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(new ViewFinderView(context), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        camera = Camera.open();
        if (camera == null) {
            return; // no back-facing camera
        }
        try {
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            Log.w("ZBarScannerView", "no preview display", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            camera.setPreviewCallback(null);
            if (resultHandler != null) {
                resultHandler.handleResult(new Result(text));
            }
        } catch (ReaderException e) {
            // no code in this frame: keep scanning
        } finally {
            reader.reset();
        }
    }
}

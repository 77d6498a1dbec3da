/*
 * Draws a camera view-finder overlay: white lines that split the view into a three-by-three grid,
 * and a bitmap centred on top of it. The width and height come from onSizeChanged, so a draw
 * before the first layout uses zero for both. setupViewFinder only asks for a redraw.
 */
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.dm7.barcodescanner.zbar.R;

public class ViewFinderView extends View {
    private static final String TAG = "ViewFinderView";
    private Bitmap scannerCenterBitmap;
    /**
     * Set by onSizeChanged; zero until the first layout.
     */
    private int width = 0;
    private int height = 0;

    public ViewFinderView(Context context) {
        super(context);
        // Decoded once per view and reused on every draw.
        scannerCenterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.scan_center);
    }

    public ViewFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scannerCenterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.scan_center);
    }

    public void setupViewFinder() {
        this.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawViewFinderBorder(canvas);
        drawCenter(canvas);
    }

    public void drawViewFinderBorder(Canvas canvas) {
        Paint paint = new Paint();

        Resources resources = getResources();

        // Colour and stroke width are read from resources on each draw.
        paint.setColor(resources.getColor(R.color.white));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(resources.getInteger(R.integer.viewfinder_border_width));

        // Draw grid lines dividing the view into thirds

        int lineSize = width / 3;

        // Integer division drops the remainder: a width of 1000 gives vertical lines at x = 333
        // and 666.
        canvas.drawLine(lineSize, 0, lineSize, height, paint);
        canvas.drawLine(lineSize * 2, 0, lineSize * 2, height, paint);

        lineSize = height / 3;

        canvas.drawLine(0, lineSize, width, lineSize, paint);
        canvas.drawLine(0, lineSize * 2, width, lineSize * 2, paint);
    }

    public void drawCenter(Canvas canvas) {
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);

        // Top-left offset that centres the bitmap: a 900-wide view and a 200-wide bitmap give x =
        // 450 - 100 = 350.
        canvas.drawBitmap(scannerCenterBitmap, width / 2 - scannerCenterBitmap.getWidth() / 2, height / 2 - scannerCenterBitmap.getHeight() / 2, paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        this.width = width;
        this.height = height;
    }

    /**
     * Scales the resolution by the ratio, truncates it, then clamps it to [hardMin, hardMax]; e.g.
     * 0.625 * 1080 = 675, which becomes 600 when hardMax is 600.
     */
    private static int findDesiredDimensionInRange(float ratio, int resolution, int hardMin, int hardMax) {
        int dim = (int) (ratio * resolution);
        if (dim < hardMin) {
            return hardMin;
        }
        if (dim > hardMax) {
            return hardMax;
        }
        return dim;
    }
}

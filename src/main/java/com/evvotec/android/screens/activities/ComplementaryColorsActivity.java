/*
 * Reads the ColorPicker extra, turns its hex value into ARGB and then HSV, and rotates the hue by
 * half a turn. It then fills the screen with two equal stripes: the original colour on top and its
 * complement below.
 */
package com.evvotec.android.screens.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

/**
 * Shows the colour given under "color_info_object" above its complementary colour, the hue
 * opposite on the colour wheel.
 */
public class ComplementaryColorsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorPicker color = (ColorPicker) getIntent().getSerializableExtra("color_info_object");
        int argb = CommonUtils.getARGB(color);
        float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        // The modulo keeps the hue within 0 to 360; a hue of 200 becomes 380 % 360 = 20.
        hsv[0] = (hsv[0] + 180) % 360;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int shown : new int[] { argb, Color.HSVToColor(hsv) }) {
            View swatch = new View(this);
            swatch.setBackgroundColor(shown);
            // A height of 0 with weight 1 gives each of the two stripes half the screen.
            layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setTitle(color.color_name);
        setContentView(layout);
    }
}

/*
 * Fills the whole screen with one view painted in the colour from the color_details extra, and
 * uses the colour's name as the screen title.
 */
package com.evvotec.android.screens.activities;

import android.os.Bundle;
import android.view.View;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

/**
 * Shows the colour given under "color_details".
 */
public class ImpressionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorPicker color = (ColorPicker) getIntent().getSerializableExtra("color_details");
        View view = new View(this);
        // getARGB turns color_value, such as "#D9C7A7", into the int colour the view paints.
        view.setBackgroundColor(CommonUtils.getARGB(color));
        setTitle(color.color_name);
        setContentView(view);
    }
}

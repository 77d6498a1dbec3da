/*
 * Hosts a ColorDetailsFragment as its whole content and completes a share that the fragment
 * started. When the storage permission request with code 1 comes back granted, it calls
 * shareColorImage on that fragment.
 */
package com.evvotec.android.screens.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fragments.ColorDetailsFragment;

/**
 * Shows the ColorPicker given under COLOR_PICKER_EXTRA in ColorDetailsFragment.
 */
public class ColorDetailsActivity extends BaseActivity {

    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    private ColorDetailsFragment colorDetailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorDetailsFragment = ColorDetailsFragment.create(this);
        // false keeps this first fragment off the back stack, so back leaves the activity instead
        // of showing an empty screen.
        addFragment(colorDetailsFragment, false);
    }

    /**
     * The fragment asks for storage before sharing; once granted, sharing goes on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before the first result is read.
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            colorDetailsFragment.shareColorImage();
        }
    }
}

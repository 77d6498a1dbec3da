package com.evvotec.android.screens.activities;

import com.evvotec.android.screens.common.BaseActivity;

/**
 * The paint screen, opened from the colour details.
 */
public class PaintActivity extends BaseActivity {
}

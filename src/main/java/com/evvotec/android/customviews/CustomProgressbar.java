/*
 * Keeps one static progress Dialog. Showing dismisses any earlier dialog first, so at most one is
 * on screen, and hiding dismisses it and clears the field.
 */
package com.evvotec.android.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * One progress dialog at a time, shown over the screen while a request runs.
 */
public class CustomProgressbar {

    private static Dialog dialog;

    public static void showProgressBar(Context context, boolean cancelable) {
        hideProgressBar();
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        // The transparent window background leaves only the spinning ProgressBar visible over the
        // screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void hideProgressBar() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}

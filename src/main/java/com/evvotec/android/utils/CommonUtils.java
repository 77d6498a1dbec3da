/*
 * Static helpers used across the screens: analytics screen views, window brightness, the soft
 * keyboard, a connectivity check and dialog building. They also parse hex colours, with a
 * light-or-dark test that picks text and icon colours, and draw a view and a logo into a bitmap
 * for sharing. The cache download times and the failed-download report reach the application
 * through ContextHolder.
 */
package com.evvotec.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.CacheDownloader;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.webservice.BaseResponse;
import com.evvotec.android.webservice.WebService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommonUtils {

    public static void sendScreenNameToAnalytics(Context context, String screenName) {
        // The Tracker comes from WhiteLabelApplication's getSystemService, so the context passed
        // must be the application, as WebviewActivity's getApplicationContext is.
        Tracker tracker = (Tracker) context.getSystemService(WhiteLabelApplication.GOOGLE_ANALYTICS);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void makeFullBrightness(Activity activity) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_FULL raises only this window to full brightness while it is shown;
        // the system setting stays as it was.
        attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        activity.getWindow().setAttributes(attributes);
    }

    public static void showSoftKeyboard(Activity activity, EditText editText) {
        // Focus comes first because showSoftInput acts on the view that has input focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's window token identifies the window, so the decor view serves whichever field
        // has focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo answers null when no network is active, and the null check then
        // gives false.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Builds the dialog without showing it. A null title or button is left out; both buttons
     * report to the same listener.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message, String positiveButton,
                                                String negativeButton, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        if (title != null) {
            builder.setTitle(title);
        }
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, listener);
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, listener);
        }
        return builder.create();
    }

    /**
     * color_value holds the colour as hex, with or without a leading '#'.
     */
    public static int getARGB(ColorPicker color) {
        String value = color.color_value.trim();
        // Color.parseColor takes #RRGGBB or #AARRGGBB, so "D9C7A7" becomes "#D9C7A7"; any other
        // text makes it throw IllegalArgumentException.
        return Color.parseColor(value.startsWith("#") ? value : "#" + value);
    }

    public static boolean isColorLight(ColorPicker color) {
        int argb = getARGB(color);
        // Weighted luma that counts green most, as the eye sees it brightest. For #D9C7A7:
        // 0.299*217 + 0.587*199 + 0.114*167 = 64.9 + 116.8 + 19.0 = 200.7. That is above 127.5,
        // the midpoint of 0 to 255, so the colour is light.
        double luma = 0.299 * Color.red(argb) + 0.587 * Color.green(argb) + 0.114 * Color.blue(argb);
        return luma > 127.5;
    }

    /**
     * Dark text on a light colour, light text on a dark one.
     */
    public static void setTextViewColor(TextView textView, boolean isLight) {
        textView.setTextColor(isLight ? Color.BLACK : Color.WHITE);
    }

    public static void setImageViewColor(ImageView imageView, boolean isLight) {
        // The colour filter tints the whole image, so an icon reads black on a light colour and
        // white on a dark one.
        imageView.setColorFilter(isLight ? Color.BLACK : Color.WHITE);
    }

    /**
     * Draws the view laid out at width x height, then lets it lay out again at its own size.
     */
    public static Bitmap bitmapFromView(Context context, View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // EXACTLY specs force the view to width x height whatever its layout params ask, so the
        // bitmap's size decides the drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(new Canvas(bitmap));
        view.requestLayout();
        return bitmap;
    }

    /**
     * Draws the sharing logo in the bottom-right corner of the bitmap.
     */
    public static Bitmap applySharingLogo(Context context, Bitmap bitmap) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.sharing_logo);
        // A Canvas needs a mutable bitmap, and bitmaps from resources or decoders may be
        // immutable. An immutable bitmap is therefore copied, leaving the caller's unchanged,
        // while a mutable one is drawn on in place.
        Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The margin is a 32nd of the width: on a 1080 px wide image, 1080 / 32 = 33, so the logo
        // sits 33 px from the right and bottom edges.
        int margin = result.getWidth() / 32;
        new Canvas(result).drawBitmap(logo, result.getWidth() - logo.getWidth() - margin,
                result.getHeight() - logo.getHeight() - margin, null);
        return result;
    }

    /**
     * Milliseconds of the last successful download of the named cache, 0 before the first one.
     */
    public static Long getLastDownloadDate(String name) {
        return ContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE)
                .getLong(CacheDownloader.LAST_DOWNLOAD_DATE, 0L);
    }

    /**
     * The last download date in seconds, as the lastUpdated parameter takes it.
     */
    public static String getLastDownloadDateTimeStamp(String name) {
        // Integer division drops the milliseconds: 1234567 ms gives "1234", and 0 before the first
        // download gives "0".
        return String.valueOf(getLastDownloadDate(name) / 1000);
    }

    /**
     * Reports a failed download, executed with {url, message}.
     */
    public static class SendUrlConnectionStatusTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Context context = ContextHolder.getContext();
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            // The form carries appId, url and message. params must hold at least two strings, or
            // reading params[1] throws.
            form.add(new BasicNameValuePair("appId", WhiteLabelApplication.getInstance().getAppId()));
            form.add(new BasicNameValuePair("url", params[0]));
            form.add(new BasicNameValuePair("message", params[1]));
            // The reply's text becomes the task's result; it is an empty string when WebService's
            // POST fails.
            return WebService.getInstance(context).postBaseResponse(
                    context.getString(R.string.api_calls_base_url) + "downloadFailed", form, BaseResponse.class);
        }
    }
}

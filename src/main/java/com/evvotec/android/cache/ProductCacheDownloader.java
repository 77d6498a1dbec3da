/*
 * Refreshes the cached product catalogue in the same way as the calculator cache. It fetches the
 * products JSON from the API, asking only for changes when a previous download exists, and backs
 * up the old file so an empty reply can be undone. It then downloads every product image listed
 * under each category. download() fixes the preferences name under which the last download date is
 * kept before the base class runs the work. downloadInBackground() walks Categories through
 * getProducts, which hands each category's Products array to downloadProductImages.
 */
package com.evvotec.android.cache;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductCacheDownloader extends CacheDownloader {
    public static String JSONFILE = "ProductCache.json";
    public static String TEMPFILE = "ProductCache.temp";

    @Override
    public void download() {
        if (showLog) {
            Log.i("SpaApp", "ProductsCacheDownloader download()");
        }
        // Set before super.download(), so that getDownloaderPreferencesName() reads the Products
        // entry during downloadInBackground.
        setDownloaderPreferencesName("Products");
        super.download();
    }

    /**
     * Taken from the static base-class flag at construction; later changes to that flag do not
     * reach this instance.
     */
    private boolean showLog = CacheDownloader.showLog;

    @Override
    protected boolean downloadInBackground() {
        if (showLog) {
            Log.i("SpaApp", "ProductsCacheDownloader started");
        }
        boolean resultOk = false;
        WhiteLabelApplication application = WhiteLabelApplication.getInstance();
        final String jsonFileStr = FileCache.getCachePath(JSONFILE);
        final String cacheTempFile = FileCache.getCachePath(TEMPFILE);
        try {
            String url = application.getResources().getString(R.string.api_calls_base_url)
                    + "products?appId=" + application.getAppId();
            if (showLog) {
                Log.i("SpaApp", "ProductCacheDownloader url " + url + " " +
                        CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()).equals(0));
            }
            File jsonFile = new File(jsonFileStr);
            if (showLog) {
                Log.i("SpaApp", "ProductCacheDownloader (jsonFile.exists()) " + (jsonFile.exists()));
            }
            // lastUpdated is added only when a download date exists and the file it belongs to is
            // still there. A failed backup copy makes the method return false before the request
            // is sent.
            if (CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()) != 0
                    && jsonFile.exists()) {
                url = url + "&lastUpdated=" + CommonUtils.getLastDownloadDateTimeStamp(getDownloaderPreferencesName());
                try {
                    FileUtils.copy(jsonFileStr, cacheTempFile);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return false;
                }
            }
            if (showLog) {
                Log.i("SpaApp", "ProductCacheDownloader url " + url + " " +
                        CommonUtils.getLastDownloadDateTimeStamp(getDownloaderPreferencesName()));
            }
            sendBroadcastString("Load products started : " + url);
            DownloadFile.getFile(url, jsonFileStr);
            final String fileContents = FileCache.getStringFromFile(jsonFileStr);
            if (showLog) {
                Log.i("SpaApp", "ProductCacheDownloader contents is empty? "
                        + fileContents.isEmpty() + " " + fileContents);
            }
            setContentsIsEmpty(fileContents.isEmpty());
            // An empty reply means there are no changes. The backup is copied back and removed,
            // and the result depends only on whether an earlier download was recorded.
            if (fileContents.isEmpty()) {
                // Nothing new from the server: restore the previous cache file
                try {
                    FileUtils.copy(cacheTempFile, jsonFileStr);
                    FileUtils.delete(cacheTempFile);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                resultOk = CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()) != 0;
                return resultOk;
            }
            // Set before parsing, so that only a failure of the Categories step or an exception
            // reaching the outer catch can clear it. Errors for a single category or image are
            // caught further down and leave it true.
            resultOk = true;
            JSONObject jsonObj = FileCache.getJSONFromFile(jsonFileStr);
            if (showLog) {
                Log.i("SpaApp", "ProductCacheDownloader " + jsonObj);
            }
            try {
                sendBroadcastString("Load productimages started");
                final JSONArray array = jsonObj.getJSONArray("Categories");
                getProducts(array);
                sendBroadcastString("Load productimages finished successful");
            } catch (Exception ex) {
                Log.i("SpaApp", "ProductException: " + ex, ex);
                sendBroadcastString("Load productimages failed");
                FirebaseCrashlytics.getInstance().recordException(ex);
                resultOk = false;
            }
            // Sent whenever the outer block completes, even when the image step above has set
            // resultOk to false.
            sendBroadcastString("Load products finished successful");
        } catch (Exception ex) {
            sendBroadcastString("Load products failed");
            Log.i("SpaApp", "ProductException: " + ex, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            resultOk = false;
        }
        return resultOk;
    }

    /**
     * Each category must hold a Products array. A category without one is recorded to Crashlytics
     * and skipped, and the remaining categories are still processed.
     */
    private void getProducts(JSONArray jsonArray) {
        if (showLog) {
            Log.i("SpaApp", "ProductCacheDownloader " + jsonArray + " " + jsonArray.length());
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                final JSONObject object = jsonArray.getJSONObject(i);
                JSONArray products = object.getJSONArray("Products");
                downloadProductImages(products);
            } catch (Exception e) {
                Log.i("SpaApp", "Exception: " + e, e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void downloadProductImages(JSONArray jsonArray) {
        if (showLog) {
            Log.i("SpaApp", "ProductCacheDownloader " + jsonArray + " " + jsonArray.length());
        }
        // Kept across iterations so an error report names the last URL read. If reading url itself
        // fails, that is the previous product's URL, or an empty string for the first product.
        String imageUrl = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                imageUrl = jsonObject.getString("url");

                if (showLog) {
                    Log.i("SpaApp", "Voor download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                }
                // Uses the base class's checkDownload() flag, as the calculator's category images
                // do.
                FileCache.getFile(imageUrl, checkDownload());
                if (showLog) {
                    Log.i("SpaApp", "Na   download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                }
            } catch (Exception e) {
                // The failing product is reported with its URL and message and skipped, so one bad
                // image never stops the rest of its category.
                Log.i("SpaApp", "downloadProductImages Exception: " + e, e);
                String[] vars = {imageUrl, e.getMessage()};
                new CommonUtils.SendUrlConnectionStatusTask().execute(vars);
            }
        }
    }
}

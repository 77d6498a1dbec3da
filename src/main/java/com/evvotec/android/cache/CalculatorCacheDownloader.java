/*
 * Refreshes the cached calculator data. It fetches a JSON document from the API into a cache file,
 * asking only for changes when an earlier download exists. It then walks the MainCategories,
 * SubCategories and Products arrays and pulls each referenced image into the file cache.
 * download() sets the preferences name under which the last download date is kept, then hands off
 * to the base class; downloadInBackground() does the work and reports progress through broadcast
 * strings. The previous JSON is backed up to a temp file first, so an empty server reply can be
 * undone, and the boolean result tells whether usable calculator data is on disk.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalculatorCacheDownloader extends CacheDownloader {
    /**
     * Cache file names, turned into full paths through FileCache.getCachePath. The temp file holds
     * a backup of the JSON for the length of one download.
     */
    public static String JSONFILE = "CalculatorCache.json";
    public static String TEMPFILE = "CalculatorCache.temp";

    @Override
    public void download() {
        if (showLog) {
            Log.i("SpaApp", "CalculatorCacheDownloader download()");
        }
        // Must be set before super.download(), so that every getDownloaderPreferencesName() call
        // in downloadInBackground reads the Calculator entry and not another downloader's.
        setDownloaderPreferencesName("Calculator");
        super.download();
    }

    /**
     * Copied from the base class's static flag when the instance is created; later changes to the
     * static flag do not reach this instance.
     */
    private boolean showLog = CacheDownloader.showLog;

    @Override
    protected boolean downloadInBackground() {
        if (showLog) {
            Log.i("SpaApp", "CalculatorCacheDownloader started");
        }
        boolean resultOk = false;
        WhiteLabelApplication application = WhiteLabelApplication.getInstance();
        final String jsonFileStr = FileCache.getCachePath(JSONFILE);
        final String cacheTempFile = FileCache.getCachePath(TEMPFILE);
        try {
            String url = application.getResources().getString(R.string.api_calls_base_url)
                    + "calculator?appId=" + application.getAppId();
            if (showLog) {
                Log.i("SpaApp", "CalculatorCacheDownloader url " + url + " " +
                        CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()).equals(0));
            }
            File jsonFile = new File(jsonFileStr);
            if (showLog) {
                Log.i("SpaApp", "CalculatorCacheDownloader (jsonFile.exists()) " + (jsonFile.exists()));
            }
            // The lastUpdated parameter is added only when a previous download was recorded and
            // its file is still present; otherwise the full data is requested. The backup copy is
            // what lets the current JSON be restored, and if it cannot be made the method returns
            // false before any request is sent.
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
                Log.i("SpaApp", "CalculatorCacheDownloader url " + url + " " +
                        CommonUtils.getLastDownloadDateTimeStamp(getDownloaderPreferencesName()));
            }
            sendBroadcastString("Load calculator started : " + url);
            // Overwrites the cache JSON with the server reply, so from here on the old data exists
            // only in the temp file.
            DownloadFile.getFile(url, jsonFileStr);
            final String fileContents = FileCache.getStringFromFile(jsonFileStr);
            if (showLog) {
                Log.i("SpaApp", "CalculatorCacheDownloader contents is empty? "
                        + fileContents.isEmpty() + " " + fileContents);
            }
            // An empty reply is taken to mean that nothing has changed since lastUpdated.
            setContentsIsEmpty(fileContents.isEmpty());
            if (fileContents.isEmpty()) {
                // Nothing new from the server: restore the previous cache file
                try {
                    FileUtils.copy(cacheTempFile, jsonFileStr);
                    FileUtils.delete(cacheTempFile);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // True only when an earlier download was recorded. For example, a first run that
                // gets an empty reply returns false, because there is no earlier data to fall back
                // on.
                resultOk = CommonUtils.getLastDownloadDate(getDownloaderPreferencesName()) != 0;
                return resultOk;
            }
            // Each of the three sections below is tried on its own. A missing array or a failed
            // section clears resultOk, but the remaining sections still run. Failures of single
            // images are handled inside the helpers and do not change the result.
            resultOk = true;
            JSONObject jsonObj = FileCache.getJSONFromFile(jsonFileStr);
            try {
                sendBroadcastString("Load maincategories started");
                JSONArray jsonArray = jsonObj.getJSONArray("MainCategories");
                downloadCategoryImages(jsonArray);
                sendBroadcastString("Load maincategories finished successful");
            } catch (Exception ex) {
                Log.i("SpaApp", "CalculatorException: " + ex, ex);
                sendBroadcastString("Load maincategories failed");
                FirebaseCrashlytics.getInstance().recordException(ex);
                resultOk = false;
            }
            try {
                sendBroadcastString("Load subcategories started");
                JSONArray jsonArray = jsonObj.getJSONArray("SubCategories");
                downloadCategoryImages(jsonArray);
                sendBroadcastString("Load subcategories finished successful");
            } catch (Exception ex) {
                Log.i("SpaApp", "CalculatorException: " + ex, ex);
                sendBroadcastString("Load subcategories failed");
                FirebaseCrashlytics.getInstance().recordException(ex);
                resultOk = false;
            }
            try {
                sendBroadcastString("Load products started");
                JSONArray jsonArray = jsonObj.getJSONArray("Products");
                downloadProductImages(jsonArray);
                sendBroadcastString("Load products finished successful");
            } catch (Exception ex) {
                Log.i("SpaApp", "CalculatorException: " + ex, ex);
                sendBroadcastString("Load products failed");
                FirebaseCrashlytics.getInstance().recordException(ex);
                resultOk = false;
            }
        } catch (Exception ex) {
            Log.i("SpaApp", "CalculatorException: " + ex, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            resultOk = false;
        }
        return resultOk;
    }

    /**
     * Each element is expected to be an object that wraps one category under some key. Only the
     * first key the iterator yields is used, and its value must carry imageUrl. Images are fetched
     * with the base class's checkDownload() flag.
     */
    private void downloadCategoryImages(JSONArray jsonArray) {
        if (showLog) {
            Log.i("SpaApp", "CalculatorCacheDownloader " + jsonArray + " " + jsonArray.length());
        }
        // Declared outside the loop so the error report carries the last URL read. If reading
        // imageUrl itself fails, the report carries the previous element's URL, or an empty string
        // for the first element.
        String imageUrl = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> keys = jsonObject.keys();
                String key = keys.next();
                JSONObject category = jsonObject.getJSONObject(key);
                imageUrl = category.getString("imageUrl");
                if (showLog) {
                    Log.i("SpaApp", "Voor download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                }
                FileCache.getFile(imageUrl, checkDownload());
                if (showLog) {
                    Log.i("SpaApp", "Na   download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                }
            } catch (Exception e) {
                // A failing element is reported with its URL and message and then skipped; the
                // loop moves on to the next element.
                Log.i("SpaApp", "downloadCategoryImages Exception: " + e, e);
                String[] vars = {imageUrl, e.getMessage()};
                new CommonUtils.SendUrlConnectionStatusTask().execute(vars);
            }
        }
    }

    /**
     * Products hold the URL directly under ImageUrl and are fetched through the one-argument
     * FileCache.getFile, without the checkDownload() flag used for categories. Errors for single
     * items are reported and skipped, as in downloadCategoryImages.
     */
    private void downloadProductImages(JSONArray jsonArray) {
        if (showLog) {
            Log.i("SpaApp", "CalculatorCacheDownloader " + jsonArray + " " + jsonArray.length());
        }
        String imageUrl = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                imageUrl = jsonObject.getString("ImageUrl");
                if (showLog) {
                    Log.i("SpaApp", "Voor download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                }
                FileCache.getFile(imageUrl);
                if (showLog) {
                    Log.i("SpaApp", "Na   download image " + imageUrl + " " + String.valueOf(System.currentTimeMillis()));
                }
            } catch (Exception e) {
                Log.i("SpaApp", "Exception: " + e, e);
                String[] vars = {imageUrl, e.getMessage()};
                new CommonUtils.SendUrlConnectionStatusTask().execute(vars);
            }
        }
    }
}

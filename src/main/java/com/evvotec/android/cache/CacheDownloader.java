package com.evvotec.android.cache;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvotec.android.utils.ContextHolder;

/**
 * Runs a subclass's downloadInBackground() off the main thread and records the date of each
 * successful run under the downloader's preferences name.
 */
public abstract class CacheDownloader {

    /**
     * Action of the local broadcasts that carry progress; the text is under EXTRA_MESSAGE.
     */
    public static final String ACTION_PROGRESS = "com.evvotec.android.cache.PROGRESS";
    public static final String EXTRA_MESSAGE = "message";
    public static final String LAST_DOWNLOAD_DATE = "lastDownloadDate";

    public static boolean showLog = false;

    private String downloaderPreferencesName;
    private boolean contentsIsEmpty;

    protected abstract boolean downloadInBackground();

    public void download() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (downloadInBackground()) {
                    ContextHolder.getContext().getSharedPreferences(getDownloaderPreferencesName(), Context.MODE_PRIVATE)
                            .edit().putLong(LAST_DOWNLOAD_DATE, System.currentTimeMillis()).commit();
                }
                return null;
            }
        }.execute();
    }

    public void setDownloaderPreferencesName(String downloaderPreferencesName) {
        this.downloaderPreferencesName = downloaderPreferencesName;
    }

    public String getDownloaderPreferencesName() {
        return downloaderPreferencesName;
    }

    protected void sendBroadcastString(String message) {
        LocalBroadcastManager.getInstance(ContextHolder.getContext())
                .sendBroadcast(new Intent(ACTION_PROGRESS).putExtra(EXTRA_MESSAGE, message));
    }

    protected void setContentsIsEmpty(boolean contentsIsEmpty) {
        this.contentsIsEmpty = contentsIsEmpty;
    }

    /**
     * Whether an image already in the cache is downloaded again: only when this run brought new
     * contents.
     */
    protected boolean checkDownload() {
        return !contentsIsEmpty;
    }
}

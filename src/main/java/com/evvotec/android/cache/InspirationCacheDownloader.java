package com.evvotec.android.cache;

/**
 * Names the cache file of the inspiration JSON.
 */
public class InspirationCacheDownloader {
    public static String JSONFILE = "InspirationCache.json";
}

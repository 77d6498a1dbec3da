package com.evvotec.android.cache;

import com.evvotec.android.utils.ContextHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Files kept in the app's cache folder.
 */
public class FileCache {

    public static String getCachePath(String name) {
        return new File(ContextHolder.getContext().getCacheDir(), name).getPath();
    }

    /**
     * The text of a cache file, by name or by path; null when there is no such file.
     */
    public static String getStringFromFile(String nameOrPath) throws IOException {
        File file = new File(nameOrPath);
        if (!file.isAbsolute()) {
            file = new File(getCachePath(nameOrPath));
        }
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static JSONObject getJSONFromFile(String path) throws IOException, JSONException {
        return new JSONObject(getStringFromFile(path));
    }

    /**
     * The cached copy of url, downloaded when missing.
     */
    public static File getFile(String url) throws IOException {
        return getFile(url, false);
    }

    /**
     * The cached copy of url, downloaded when missing or when download is true. A failed
     * download leaves no file and throws.
     */
    public static File getFile(String url, boolean download) throws IOException {
        File file = new File(getCachePath(url.replaceAll("[^A-Za-z0-9._-]", "_")));
        if ((download || !file.exists()) && !DownloadFile.getFile(url, file.getPath())) {
            file.delete();
            throw new IOException("Download failed: " + url);
        }
        return file;
    }

    /**
     * The cache file fileName, downloaded from url when missing.
     */
    public static File getFile(String url, String fileName) {
        File file = new File(getCachePath(fileName));
        if (!file.exists()) {
            DownloadFile.getFile(url, file.getPath());
        }
        return file;
    }
}

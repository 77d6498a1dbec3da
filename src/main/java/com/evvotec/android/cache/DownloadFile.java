package com.evvotec.android.cache;

import android.util.Log;

import com.evvotec.android.R;
import com.evvotec.android.utils.ContextHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadFile {

    /**
     * Downloads url into path and answers whether the body was saved. An empty body leaves an
     * empty file; a failed connection leaves the bad_connection text, an HTTP error the
     * server_error text.
     */
    public static boolean getFile(String url, String path) {
        File file = new File(path);
        int error = R.string.bad_connection;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() < 400) {
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return true;
            }
            error = R.string.server_error;
            connection.disconnect();
        } catch (IOException e) {
            Log.i("SpaApp", "DownloadFile " + url + " " + e, e);
        }
        try {
            Files.write(file.toPath(), ContextHolder.getContext().getString(error).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.i("SpaApp", "DownloadFile " + path + " " + e, e);
        }
        return false;
    }
}

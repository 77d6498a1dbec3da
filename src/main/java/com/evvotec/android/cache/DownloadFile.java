package com.evvotec.android.cache;

import android.util.Log;

import com.evvotec.android.R;
import com.evvotec.android.utils.ContextHolder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DownloadFile {

    /**
     * Downloads url into path and answers whether the body was saved. An empty body leaves an
     * empty file; a failed connection leaves the bad_connection text, an HTTP error the
     * server_error text.
     */
    public static boolean getFile(String url, String path) {
        int error = R.string.bad_connection;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() < 400) {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(path);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                return true;
            }
            error = R.string.server_error;
            connection.disconnect();
        } catch (IOException e) {
            Log.i("SpaApp", "DownloadFile " + url + " " + e, e);
        }
        try {
            OutputStream out = new FileOutputStream(path);
            out.write(ContextHolder.getContext().getString(error).getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (IOException e) {
            Log.i("SpaApp", "DownloadFile " + path + " " + e, e);
        }
        return false;
    }
}

/*
 * Sends GET, form POST, DELETE and bodiless POST requests, each on a new HttpURLConnection. Form
 * values go through encode; replies go through readReply, which picks the body or the error stream
 * by status and then disconnects. Only getBaseResponse parses the reply, using one shared Gson;
 * the others return raw text, or the status code for the bodiless POST.
 */
package com.evvotec.android.webservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP calls to the app's backend. A call that fails answers null (GET) or an empty text.
 */
public class WebService {

    private static WebService instance;

    private final Gson gson = new Gson();

    /**
     * Creates one shared instance on first call; synchronized so that two first callers cannot
     * each create one.
     */
    public static synchronized WebService getInstance(Context context) {
        if (instance == null) {
            instance = new WebService();
        }
        return instance;
    }

    /**
     * GET, with the JSON reply read into the given class.
     */
    public <T extends BaseResponse> T getBaseResponse(String url, Class<T> responseClass) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A reply that fails to parse or an IO error is caught below and gives null; an empty
            // body also gives null from Gson.
            return gson.fromJson(readReply(connection), responseClass);
        } catch (Exception e) {
            Log.i("SpaApp", "getBaseResponse " + url + " " + e, e);
            return null;
        }
    }

    /**
     * Form POST; answers the reply's text.
     */
    public String postBaseResponse(String url, List<NameValuePair> params, Class<? extends BaseResponse> responseClass) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput allows a request body. The form must be written before readReply asks
            // for the status, which is when the request is sent.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(encode(params).getBytes(StandardCharsets.UTF_8));
            out.close();
            return readReply(connection);
        } catch (IOException e) {
            Log.i("SpaApp", "postBaseResponse " + url + " " + e, e);
            return "";
        }
    }

    /**
     * DELETE, with the params in the query; answers the reply's text.
     */
    public String deleteBaseResponse(String url, List<NameValuePair> params, Class<? extends BaseResponse> responseClass) {
        try {
            String query = encode(params);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query).openConnection();
            connection.setRequestMethod("DELETE");
            return readReply(connection);
        } catch (IOException e) {
            Log.i("SpaApp", "deleteBaseResponse " + url + " " + e, e);
            return "";
        }
    }

    /**
     * POST with no body; answers the HTTP status code as text.
     */
    public String postBaseResponseReturnsStatusCode(String url, Class<? extends BaseResponse> responseClass) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Closing the empty output stream sends a zero-length body; the status read next tells
            // the caller whether the server accepted it.
            connection.getOutputStream().close();
            int status = connection.getResponseCode();
            connection.disconnect();
            return String.valueOf(status);
        } catch (IOException e) {
            Log.i("SpaApp", "postBaseResponseReturnsStatusCode " + url + " " + e, e);
            return "";
        }
    }

    private static String encode(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Names and values are URL-encoded in UTF-8: a space becomes + and & becomes %26. A
            // null value is sent empty, as name=, and & goes only between pairs, so an empty list
            // gives an empty string.
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    /**
     * The reply's text, from the error stream for an HTTP error.
     */
    private static String readReply(HttpURLConnection connection) throws IOException {
        // getInputStream throws for a status of 400 or more, so the error body is read instead.
        // getErrorStream can answer null when there is no body, which gives an empty text.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read answers -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        connection.disconnect();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

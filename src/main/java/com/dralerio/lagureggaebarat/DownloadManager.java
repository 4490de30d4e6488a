/*
 * Checks a stream server by fetching its 7.html page on a background thread, stripping the markup
 * and parsing the seven comma-separated figures into a DownloadResult. doInBackground records the
 * URL and any error code in fields, and onPostExecute reads them on the main thread to call the
 * listener. Every failure path returns the shared empty result, so the listener always gets a
 * result object and can tell failure by the preceding onError.
 */
package com.dralerio.lagureggaebarat;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the 7.html page of a SHOUTcast stream and reads its figures. The listener hears
 * onError (-1 not such a page, -2 network error, -3 malformed URL) and then always one
 * onDownloadFinished, on the main thread, unless the task is cancelled.
 */
class DownloadManager extends AsyncTask<String, Void, DownloadResult> implements TrackInfoTask {

    interface DownloadListener {
        void onDownloadFinished(DownloadResult r);

        void onError(String url, int code);
    }

    // SHOUTcast v1 serves 7.html only to browsers.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    DownloadManager(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        url = params[0];
        // Drops one trailing slash so the page path is joined with exactly one slash, whether or
        // not the given base ends in "/".
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200 is reported as -1, as if the server had no such page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return DownloadResult.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
            String[] values = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields cannot be mapped, so the page counts as not such a page.
            if (values.length != 7) {
                errorCode = -1;
                return DownloadResult.empty();
            }
            return new DownloadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            // A figure that is not a whole number, such as "abc" in the listener count, also marks
            // the page as not such a page.
            errorCode = -1;
        } catch (MalformedURLException e) {
            // MalformedURLException extends IOException, so it must be caught first to get -3
            // instead of -2.
            errorCode = -3;
        } catch (IOException e) {
            errorCode = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after one of the catches, which has already set errorCode.
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // errorCode stays 0 unless a failure path set it, and an AsyncTask runs only once, so a
        // stale code is never carried over.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onDownloadFinished(result);
    }
}

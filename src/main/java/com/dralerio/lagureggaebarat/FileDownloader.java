/*
 * Downloads one file per request on the IntentService worker thread and reports each step as a
 * local broadcast. onStartCommand runs on the main thread as each intent arrives, so it records
 * cancel requests at once in cancelTimes. The worker, which handles queued intents one at a time,
 * then checks that map before connecting and after every chunk, because of which a cancel can stop
 * a queued or a running download. Each answer copies the request's extras, so a receiver can match
 * it to its request by FROM_URI and TIMESTAMP.
 */
package com.dralerio.lagureggaebarat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//downloads FROM_URI to TO_PATH and answers DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.dralerio.lagureggaebarat.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * Shared between the main thread, which writes it, and the worker thread, which reads it;
     * hence the concurrent map. A later cancel for the same URI replaces the earlier time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();  //uri -> TIMESTAMP of its last cancel request

    public FileDownloader() {
        super("FileDownloader");
    }

    //a cancel is noted at once, so it reaches the download that is running or queued
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
        // The cancel intent is still queued by the superclass, so onHandleIntent must ignore it.
        return super.onStartCommand(intent, flags, startId);
    }

    //a download is cancelled by a cancel request made after it was requested
    private boolean isCancelled(Intent intent) {
        final Long cancelTime = cancelTimes.get(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        // A cancel stamped at or after the request's own TIMESTAMP wins: a request stamped 100 is
        // cancelled by a cancel stamped 150, but a new request stamped 200 is not.
        return (cancelTime != null && cancelTime >= intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
    }

    //the answer to a request carries all of the request's extras
    private Intent answer(Intent request, String name) {
        final Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, including FROM_URI, TO_PATH and TIMESTAMP, into the answer.
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;  //handled in onStartCommand
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Checked before connecting, so a request cancelled while still queued costs no network
        // traffic.
        if (isCancelled(intent)) {
            broadcastManager.sendBroadcast(answer(intent, "CANCELLED"));
            return;
        }
        broadcastManager.sendBroadcast(answer(intent, "DOWNLOADING"));
        final File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra(PREFIX + "extra.FROM_URI")).openConnection();
            // The Accept header must be set before getContentType, which opens the connection;
            // after that, request properties can no longer be changed.
            final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and without parameters: "Text/HTML;
            // charset=utf-8" is matched as "text/html".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase()))) {
                broadcastManager.sendBroadcast(answer(intent, "ERROR"));
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a progress answer.
            long progressTime = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                // Stops at end of stream or as soon as a cancel applies; in both cases the streams
                // are then closed by the finally block.
                for (int count = in.read(buffer); count >= 0 && !isCancelled(intent); count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (System.currentTimeMillis() - progressTime >= 500) {  //at most two progress answers a second
                        progressTime = System.currentTimeMillis();
                        final Intent progress = answer(intent, "PROGRESS");
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop may have ended through a cancel; the partial file is
            // deleted so no truncated download is left behind.
            if (isCancelled(intent)) {
                file.delete();
                broadcastManager.sendBroadcast(answer(intent, "CANCELLED"));
            }
            else
                broadcastManager.sendBroadcast(answer(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Any I/O failure, including failing to open the target file, removes the partial file
            // and reports ERROR with the exception message; an ERROR sent for a bad status or an
            // unacceptable type carries no message.
            file.delete();
            final Intent error = answer(intent, "ERROR");
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}

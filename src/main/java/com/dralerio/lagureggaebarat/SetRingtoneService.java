/*
 * Handles one request per intent on the IntentService worker thread: an AudioItem, an optional
 * asset folder and a RingtoneManager type. The type picks both the public directory and which
 * IS_RINGTONE, IS_NOTIFICATION or IS_ALARM flag is true. On Android 10 and up, the MediaStore row
 * is inserted first and the audio is streamed into it. Below that, the file is written first and
 * then registered by its path. The uri is made the default only when the insert returns one, and
 * that leads to RINGTONE_SET; a null uri or an IOException leads to ERROR.
 */
package com.dralerio.lagureggaebarat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, or a remote file) into the public Ringtones, Notifications or Alarms
 * directory, adds it to the MediaStore and makes it the default sound of that type. Answers
 * RINGTONE_SET or ERROR through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the three extra keys and the two answer actions.
     */
    private static final String PREFIX = "com.dralerio.lagureggaebarat.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error answer and is switched only after the default has been set, so a
        // null uri or a caught IOException answers ERROR.
        String action = PREFIX + "ERROR";
        try {
            // Any type other than notification or alarm, such as an unknown int, goes to the
            // Ringtones directory.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the last path segment of the item's uri as its name; for example,
            // "songs/a.mp3" gives "a.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one flag is true; for any other type all three are
            // false, although the file still goes to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore refuses a file path: the file goes in through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri means the row wasn't created; nothing is copied and the answer stays
                // ERROR.
                if (uri != null) {
                    copy(open(item, folder), getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs isn't checked; if the directory can't be made, the
                // FileOutputStream below throws FileNotFoundException, an IOException, and the
                // answer is ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                // The absolute path of the file just written lets MediaStore find it.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException e) {
            // answered with ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset's path is folder/uri when a folder is given; for example, folder "tones" and
        // uri "a.mp3" open "tones/a.mp3". Any other item is read as a URL stream.
        return item.isAsset() ? getAssets().open(folder != null ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Both streams are closed even when reading
     * or writing fails, out first and then in, and in is still closed if closing out throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

package com.dralerio.lagureggaebarat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {

    private static final String BROADCAST_PREFIX = "com.dralerio.lagureggaebarat.";
    private static final String KEY_PREFIX = "com.dralerio.lagureggaebarat.";

    private static final int DEFAULT_CACHE_MAX_KB = 1024;
    private static final String CACHE_PREFS = "AudioCacheService";
    private static Map<String, AudioCacheMap> cacheRegistry; //maps cache filenames to their AudioCacheMap instances
    private static final String PREFKEY_NOT_FOUND_PREFIX = "notfound_";  //prefix for saving cache files that have been marked not found
    private static final String CHANNEL_ID = "audio_cache";  //for showing download notifications

    private String currentFilename = ""; //filename of the current cache

    private Set<String> pendingDownloads; //holds the files that are being downloaded so we can determine when a download is finished
    private String loadingFilename; //the cache file that is currently being loaded, so we don't try to load the same file twice at the same time
    private String savingFilename; //used to store the value of the filename to save so we don't try to save the same file twice at the same time
    private String queuedFilename = "";  //used to queue up a file to be loaded as soon as the current file has been saved
    private long lastChangeTime;
    private long lastSaveTime;
    private int activeDownloads;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheCallbacks.StatusListener statusListener;  //allows another component to receive status change notifications
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) { //the file was removed from the cache
                broadcastDeleted(uri, path);
            }
            else { //the file could not be removed from the cache
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path)); //send a broadcast so the delete error can be reported to the user
            }
        }
    };
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_MAX_KB, deleteCallback); //holds the current cache file in memory
    private AudioCacheCallbacks.StatusListener cacheListener = new AudioCacheCallbacks.StatusListener(){
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Every item status change marks the cache as changed, so saveCurrentCache will write
            // it.
            lastChangeTime = System.currentTimeMillis();
            broadcastItemStatus(uri, status);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    //returns the default maximum size of a new cache
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_MAX_KB;
    }

    //service created, initialize the broadcast receivers
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android 8.0 a notification needs a channel. The channel is low importance, without
        // lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android 8.0 requires channels to display notifications
            CharSequence channelTitle = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelTitle, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map is created when the current one is missing or is the shared EMPTY instance, so
        // status listeners are never attached to that shared object.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(DEFAULT_CACHE_MAX_KB, deleteCallback); //create a new cache if an existing cache was not found
        currentCache.statusListener = cacheListener; //receive status changes of the cached items

        if (downloaderReceiver == null) { //listen for FileDownloader actions
            final IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX + "FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(BROADCAST_PREFIX + "FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(BROADCAST_PREFIX + "FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(BROADCAST_PREFIX + "FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX + "FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Always true right after the constructor call.
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) { //listen for AudioCacheSaver statuses
            final IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX + "AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(BROADCAST_PREFIX + "AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX + "AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) { //listen for AudioCacheLoader statuses
            final IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX + "AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(BROADCAST_PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(BROADCAST_PREFIX + "AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX + "AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) { //listen for AudioCacheUpdater statuses
            final IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(BROADCAST_PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX + "AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    //service is stopping
    @Override
    public void onDestroy() {
        //stop listening for service actions
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers have already been unregistered at this point, so the SAVED broadcast for
        // this final save is never handled here.
        saveCurrentCache();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    //system is running low on memory
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //action received via startService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction is used without a null check, so an intent with no action, or a null intent,
        // throws here.
        final String action = intent.getAction();
        if (action.equals(BROADCAST_PREFIX + "AudioCache.action.START")) {
            //received when the service is started
        }
        else if (action.equals(BROADCAST_PREFIX + "AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
            // An empty or missing filename falls back to the current file. If there is no current
            // file either, startSaving ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename; //use the current filename if an empty one was specified
            // With ONLY_IF_CHANGED set, nothing is saved unless lastChangeTime is later than
            // lastSaveTime.
            if (!intent.getBooleanExtra(KEY_PREFIX + "extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) //save unless only a changed cache should be saved and nothing changed
                saveCacheFile(filename);
        }
        else if (action.equals(BROADCAST_PREFIX + "AudioCache.action.LOAD_CACHE")) {
            //received when a cache file should be loaded
            String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename; //use the current filename if an empty one was specified
            loadFile(filename);
        }
        else if (action.equals(BROADCAST_PREFIX + "AudioCache.action.SET_ITEM")) {
            //received when an item in the cache should be modified
        }
        else if (action.equals(BROADCAST_PREFIX + "AudioCache.action.DOWNLOAD")) {
            //received when a file should be downloaded to the cache directory
            startDownload(intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI"), intent.getBooleanExtra(KEY_PREFIX + "extra.OVERWRITE", false), intent.getBooleanExtra(KEY_PREFIX + "extra.AUTOPLAY", false), intent.getParcelableExtra(KEY_PREFIX + "extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals(BROADCAST_PREFIX + "AudioCache.action.DELETE")) {
            //received when a file should be deleted from the cache
            deleteCachedFile(intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI"));
        }
        // The service is not restarted after being killed, so an unsaved in-memory cache is lost
        // if that happens before onDestroy.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true; //onRebind() should be called when clients bind again
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    //returns true if the cached file has been changed since it was last saved
    private boolean isChangedSinceSave() {
        // Timestamps from System.currentTimeMillis. A change made in the same millisecond as the
        // last save is not seen as a change.
        return lastChangeTime > lastSaveTime;
    }

    //returns true if the specified file is marked as not found
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean bRet = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
            if (preferences != null)
                bRet = preferences.getBoolean(PREFKEY_NOT_FOUND_PREFIX + filename, false);
        }
        return bRet;
    }

    //marks the specified file as not found
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREFKEY_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    //called by FileDownloaderReceiver to get the filename from the specified output file (removing the directory)
    private static String fileNameOf(String filename) {
        String sRet = null;
        if (filename != null) {
            int idx = filename.lastIndexOf('/');
            // Falls back to a backslash separator only if the path contains no forward slash. A
            // null input returns an empty string.
            if (idx < 0)
                idx = filename.lastIndexOf('\\');
            if (idx >= 0)
                filename = filename.substring(idx+1);
            sRet = filename;
        }
        return (sRet != null ? sRet : "");
    }

    //adds a reference to a file that is pending download
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        // A set, so adding the same uri twice leaves one entry.
        pendingDownloads.add(uri);  //keep this file in the list until its download is finished, cancelled or failed
    }

    //removes a reference to the specified file in response to a FileDownloader broadcast
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null; //no more pending downloads
        }
    }

    //returns true if the specified item is being downloaded
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    //returns the notification builder that is used to show download progress
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused. Each progress update changes only the text and the progress
            // bar, and setOnlyAlertOnce keeps updates silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //displays a download notification in the status bar
    private void showForegroundNotification(Notification notification) {
        // Each call counts one more active download. onDownloadFinished must be called exactly
        // once per counted download, or the foreground notification is removed too early or never.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);  //keeps the service from being terminated in the background
    }

    //called when a single file download is finished
    private void onDownloadFinished() {
        activeDownloads--;
        // Clamped at zero so that surplus finish events, such as a CANCELLED and an ERROR for the
        // same uri, cannot push the count negative and make the next download release foreground
        // status early.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Saved only once all downloads are done, so a burst of downloads leads to one save
            // rather than one save per file.
            saveCurrentCache(); //store the cache to disk if it has changed since it was last saved
            stopForeground(true);  //clears the foreground status and removes the notification from the status bar
        }
    }

    //sends a message to AudioCacheUpdater to add or update the specified item in the cache
    private void notifyUpdater(String targetCacheFilename, String uri, String path, Intent receiverIntent) {
        // All three values must be present and non-empty, otherwise no update is requested.
        if (targetCacheFilename != null && !targetCacheFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
            final Intent serviceIntent = new Intent(BROADCAST_PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (receiverIntent != null)
                serviceIntent.putExtras(receiverIntent.getExtras());
            serviceIntent.putExtra(KEY_PREFIX + "extra.AUDIO_CACHE_FILENAME", targetCacheFilename);
            serviceIntent.putExtra(KEY_PREFIX + "extra.KEY", uri);
            serviceIntent.putExtra(KEY_PREFIX + "extra.PATH", path);
            // Started as a foreground service so it may run while the app is in the background on
            // Android 8.0 and later.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    //broadcasts the specified item status to any listeners
    private void broadcastItemStatus(String uri, CacheItem.Status status) {
        //status changed, fire a broadcast event so this change can be applied to other screens
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.STATUS", status.name());
        intent.putExtra(KEY_PREFIX + "extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    //sends a generic error broadcast
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra means the error is not tied to a particular file.
        intent.putExtra(KEY_PREFIX + "extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    //sends a broadcast indicating the specified error parameters
    final void broadcastErrorMessage(String uri, String err) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.ERROR_MESSAGE", err);
        intent.putExtra(KEY_PREFIX + "extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    //sends a broadcast when a cache file has been loaded
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //sends a broadcast when a cache file has been saved
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //sends a broadcast when loading or saving a cache file was cancelled
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //sends a broadcast when a file is deleted from the cache
    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FROM_URI", uri);
        intent.putExtra(KEY_PREFIX + "extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //sends a broadcast when a file is successfully downloaded to the cache
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(KEY_PREFIX + "extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    //sends a broadcast when a requested file is already in the cache
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(KEY_PREFIX + "extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    //asks AudioCacheLoader to load the specified cache file
    final void loadFile(final String filename) {
        // Repeated requests for a file that is still loading are ignored. loadingFilename is
        // cleared only when LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR
        // arrives for it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            loadingFilename = filename; //keep track of the file we're currently trying to load so we don't try the same file twice
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
            startService(intent);
            // A load started directly also fulfils a queued request for the same file, so it is
            // not loaded a second time after the next save.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    //used to change the current cache to a new cache file
    private void switchCurrentFile(final String filename, final boolean mergeExisting) {
        // The registry is checked first. A map still in memory is reused, so items changed since
        // its last save are not overwritten by the older copy on disk.
        final AudioCacheMap newCache = findCache(filename);
        if (newCache == null) { //no cache in memory for this file, create one and load it from disk
            // A new empty map becomes current at once and is filled later. The LOADED broadcast
            // then calls switchCurrentFile again with merge enabled, which finds this registered
            // map.
            currentCache = new AudioCacheMap(DEFAULT_CACHE_MAX_KB, deleteCallback);
            currentCache.statusListener = cacheListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        }
        else { //an existing cache map was found for this file
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = cacheListener;
            // Merging is skipped when newCache is already current, so a map is never merged into
            // itself.
            if (mergeExisting && currentCache != null && newCache != currentCache)
                newCache.merge(currentCache); //keep the items of the previous cache
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    //associates the cache with the specified key/string
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            // Created lazily and shared by every instance of the service. A ConcurrentHashMap
            // allows access from other threads.
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheRegistry != null) {
                // Passing a null cache removes the entry for the key.
                if (cache != null)
                    cacheRegistry.put(key, cache);
                else
                    cacheRegistry.remove(key);
            }
        }
    }

    //returns the cache associated with the specified key/string
    public static AudioCacheMap findCache(String key) {
        AudioCacheMap aRet = null;
        if (key != null && key.length() > 0 && cacheRegistry != null)
            aRet = cacheRegistry.get(key);
        return aRet;
    }

    //starts a download task with FileDownloader
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayAction) {
        if (isPending(uri)) //already downloading
            return true;
        if (currentCache != null && uri != null && uri.length() > 0) {
            File file;
            if (!overwrite && currentCache.isCached(uri)) { //exists
                final String sPath = currentCache.getPath(uri);
                file = new File(sPath);
                if (file.exists()) {
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, sPath);
                    return true;
                }
                //the cached file is missing, download it again
            }
            if (NetworkState.isConnected()) {
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                file = new File(currentCache.getDirectory());
                file.mkdirs();
                // The new path is stored before the downloader starts, so the DOWNLOADING and
                // DOWNLOADED broadcasts and getPath all report the same target file.
                final String sTempPath = currentCache.newPath(uri);
                currentCache.setPath(uri, sTempPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(KEY_PREFIX + "extra.FROM_URI", uri);
                intent.putExtra(KEY_PREFIX + "extra.TO_PATH", currentCache.getPath(uri));
                intent.putExtra(KEY_PREFIX + "extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(KEY_PREFIX + "extra.AUTOPLAY", autoPlay);
                intent.putExtra(KEY_PREFIX + "extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra(KEY_PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayAction != null)
                    intent.putExtra(KEY_PREFIX + "extra.AUTOPLAY_INTENT", autoPlayAction);
                // Always sent as false. The overwrite choice was already made above, when deciding
                // between reusing the cached file and downloading.
                intent.putExtra(KEY_PREFIX + "extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // An HTML response usually means an error or login page was returned instead of
                // audio, so the downloader is told to reject it.
                unacceptableMimeTypes.add("text/html"); //a webpage is being downloaded instead of an audio file
                intent.putStringArrayListExtra(KEY_PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // The uri is added only after the download service has been started. A second
                // request for the same uri returns early at the isPending check.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    //downloads the specified file without overwriting and without autoplay
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    //asks FileDownloader to cancel the download of the specified file if it is queued or downloading
    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            final CacheItem.Status status = currentCache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent(BROADCAST_PREFIX + "FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(KEY_PREFIX + "extra.FROM_URI", uri);
                intent.putExtra(KEY_PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(KEY_PREFIX + "extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    //deletes the downloaded file of the specified item and marks the item as not cached
    public final boolean deleteCachedFile(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0 && currentCache.isCached(uri)) {
            final String path = currentCache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                // currentCache is read when the delete finishes, so the change
                                // goes to whichever map is current at that moment, not necessarily
                                // the one that held the file.
                                currentCache.setCached(uri, false);
                                currentCache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else { //the file is already gone
                    currentCache.setCached(uri, false);
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void setProgress(String uri, int progress) {
        if (currentCache != null)
            currentCache.setProgress(uri, progress);
    }

    public final void setProgress(String uri, int progress, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setProgress(uri, progress, status);
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(uri, status);
    }

    public final void setCached(String uri, boolean cached) {
        if (currentCache != null)
            currentCache.setCached(uri, cached);
    }

    //returns the directory of the current cache
    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (currentCache != null)
            return currentCache.getItem(uri);
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (currentCache != null)
            return currentCache.hasItem(uri);
        return false;
    }

    public final boolean isCached(String uri) {
        if (currentCache != null)
            return currentCache.isCached(uri);
        return false;
    }

    public final String getPath(String uri) {
        if (currentCache != null)
            return currentCache.getPath(uri);
        return "";
    }

    public final String getFileName(String uri) {
        if (currentCache != null)
            return currentCache.getFileName(uri);
        return "";
    }

    //asks AudioCacheLoader to load the specified cache file so it can be merged into the current cache and deleted
    public final void mergeCache(String filename) {
        // Files marked not found are skipped, because that mark means they are missing or were
        // already merged and deleted. Throws on a null filename.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
            intent.putExtra(KEY_PREFIX + "extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    //makes the specified cache file the current one, saving the previous one first
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename))
                    return;
                // The first named file keeps the items gathered while no file was set, such as
                // downloads started before a file was chosen, by merging them in.
                if (currentFilename == null || currentFilename.length() <= 0) { //no file yet, keep the items of the unnamed cache
                    switchCurrentFile(filename, true);
                    return;
                }
                // The previous file is registered and saved before switching, so its map can be
                // found by findCache and reused if it becomes current again.
                registerAndSaveCurrentCache();
            }
            switchCurrentFile(filename, false);
        }
    }

    //AudioCacheLoaderReceiver handles the LOADED, CANCELLED, FILE_NOT_FOUND and ERROR broadcasts of an AudioCacheLoader task
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        //called by the system to notify this receiver when an action has been published
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ((BROADCAST_PREFIX + "AudioCacheLoader.broadcast.LOADED").equals(action)) {
                final String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(KEY_PREFIX + "extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Only a cache that is still registered can be merged. If the registry has
                        // no map for this file, nothing is merged and nothing is broadcast.
                        if (mergeCacheFile(filename)) {
                            // The merge changes the current cache, so lastChangeTime is moved
                            // forward to make the next saveCurrentCache call write it.
                            lastChangeTime = System.currentTimeMillis(); //merging modifies the cache prior to saving
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        switchCurrentFile(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis(); //loading modifies the cache
                        broadcastLoaded(filename);
                        loadingFilename = ""; //clear the reference to the current file
                    }
                }
            }
            else if ((BROADCAST_PREFIX + "AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                final String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = ""; //clear the reference to the current file
                }
            }
            else if ((BROADCAST_PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                final String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                // With a missing merge file the current load is left alone. The file is only
                // marked so that mergeCache skips it from now on.
                if (intent.getBooleanExtra(KEY_PREFIX + "extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename); //remember that this file is missing so it isn't merged again
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = ""; //clear the reference to the current file
                }
            } else if ((BROADCAST_PREFIX + "AudioCacheLoader.broadcast.ERROR").equals(action)) {
                final String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (!intent.getBooleanExtra(KEY_PREFIX + "extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = ""; //clear the reference to the current file
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        //called by the system to notify this receiver when an action has been published
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ((BROADCAST_PREFIX + "AudioCacheSaver.broadcast.SAVED").equals(action)) {
                final String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is set when the saver reports success, not when saving starts,
                    // so a change made while the save runs gets a later lastChangeTime and is not
                    // lost.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = ""; //clear the reference to the current file
                    // A load queued while this file was being saved is started only now that the
                    // save has finished, succeeded or not, so the loader never reads a file while
                    // it is still being written.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename); //send a new intent to the loader to fetch the cache from disk
                        queuedFilename = "";
                    }
                }
            }
            else if ((BROADCAST_PREFIX + "AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                final String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = ""; //clear the reference to the current file
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename); //send a new intent to the loader to fetch the cache from disk
                        queuedFilename = "";
                    }
                }
            } else if ((BROADCAST_PREFIX + "AudioCacheSaver.broadcast.ERROR").equals(action)) {
                // The queued load is started here too, otherwise one failed save would block every
                // later queued load.
                final String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = ""; //clear the reference to the current file
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename); //send a new intent to the loader to fetch the cache from disk
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    //FileDownloaderReceiver handles the DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts of FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        //called by the system to notify this receiver when an action has been published
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra(KEY_PREFIX + "extra.AUDIO_CACHE_FILENAME"); //which cache does this download belong to?
            // A download counts as the current cache's only when the cache filename it was started
            // with equals currentFilename; downloads started under an earlier file are still
            // applied here if the current map already holds the uri, and are also passed to
            // AudioCacheUpdater so the file they were started for gets them.
            final boolean isCurrentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));
            if ((BROADCAST_PREFIX + "FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                final String uri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                // currentCache is used without a null check. These broadcasts are expected only
                // while the service is alive, because onDestroy unregisters this receiver before
                // setting currentCache to null.
                if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.hasItem(uri))) {
                    final String path = intent.getStringExtra(KEY_PREFIX + "extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    //uri should already be in the list but just in case it isn't
                    addPendingDownload(uri);
                    //status changed, fire a broadcast event so this change can be applied to other screens
                    final Intent ui = new Intent();
                    ui.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.DOWNLOADING");
                    ui.addCategory(Intent.CATEGORY_DEFAULT);
                    ui.putExtra(KEY_PREFIX + "extra.FROM_URI", uri);
                    ui.putExtra(KEY_PREFIX + "extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(ui);
                }
            } else if ((BROADCAST_PREFIX + "FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                final String uri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        final String path = intent.getStringExtra(KEY_PREFIX + "extra.TO_PATH");
                        currentCache.setCached(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra(KEY_PREFIX + "extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent autoPlayAction = intent.getParcelableExtra(KEY_PREFIX + "extra.AUTOPLAY_INTENT");
                            if (autoPlayAction != null) {
                                try {
                                    autoPlayAction.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    //the autoplay action is no longer valid
                                }
                            }
                        }
                        //remove from the list of pending downloads
                        final boolean decrement = (isCurrentCache || isPending(uri));
                        removePendingDownload(uri);
                        broadcastDownloaded(uri,path);
                        if (decrement)
                            onDownloadFinished();
                    }
                    // This runs even when the current map also handled the uri above, so a
                    // download from an earlier file updates both the current map and its own cache
                    // file.
                    if (!isCurrentCache) { //the download belongs to another cache file, let AudioCacheUpdater store it there
                        final String path = intent.getStringExtra(KEY_PREFIX + "extra.TO_PATH");
                        notifyUpdater(cacheFilename, uri, path, intent);
                    }
                }
            } else if ((BROADCAST_PREFIX + "FileDownloader.broadcast.PROGRESS").equals(action)) {
                //update the progress notification
                final String uri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.hasItem(uri))) {
                    final long itemProgressBytes = intent.getLongExtra(KEY_PREFIX + "extra.PROGRESS_BYTES", 0);
                    final long itemTotalBytes = intent.getLongExtra(KEY_PREFIX + "extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra(KEY_PREFIX + "extra.TO_PATH"); //used to show the filename in the notification
                    final String filename = (path != null ? fileNameOf(path) : "");
                    final Notification n = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)itemTotalBytes, (int)itemProgressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ((BROADCAST_PREFIX + "FileDownloader.broadcast.CANCELLED").equals(action)) {
                final String uri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.hasItem(uri))) {
                    currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(uri)) {
                        removePendingDownload(uri);
                        onDownloadFinished();
                    }
                }
            } else if ((BROADCAST_PREFIX + "FileDownloader.broadcast.ERROR").equals(action)) {
                final String uri = intent.getStringExtra(KEY_PREFIX + "extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.hasItem(uri))) {
                    currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra(KEY_PREFIX + "extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent ui = new Intent();
                        ui.setAction(BROADCAST_PREFIX + "AudioCache.broadcast.ERROR");
                        ui.addCategory(Intent.CATEGORY_DEFAULT);
                        ui.putExtra(KEY_PREFIX + "extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(ui);
                    }
                    else
                        broadcastError();
                    if (isCurrentCache || isPending(uri)) {
                        removePendingDownload(uri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    //AudioCacheUpdaterReceiver handles the SAVED, CANCELLED and ERROR broadcasts of the AudioCacheUpdater service.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        //called by the system to notify this receiver when an action has been published
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ((BROADCAST_PREFIX + "AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                final String uri = intent.getStringExtra(KEY_PREFIX + "extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra(KEY_PREFIX + "extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra(KEY_PREFIX + "extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent autoPlayAction = intent.getParcelableExtra(KEY_PREFIX + "extra.AUTOPLAY_INTENT");
                        if (autoPlayAction != null) {
                            try {
                                autoPlayAction.send();
                            } catch (PendingIntent.CanceledException cex) {
                                //the autoplay action is no longer valid
                            }
                        }
                    }
                    //remove from the list of pending downloads
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri,path);
                        onDownloadFinished();
                    }
                    else
                        broadcastDownloaded(uri,path);
                }
            } else if ((BROADCAST_PREFIX + "AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                final String uri = intent.getStringExtra(KEY_PREFIX + "extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        onDownloadFinished();
                    }
                }
            } else if ((BROADCAST_PREFIX + "AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                final String uri = intent.getStringExtra(KEY_PREFIX + "extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    //merges the current cache into the cache loaded from the specified file, makes it current and deletes the file
    private boolean mergeCacheFile(String filename) {
        boolean bRet = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            final AudioCacheMap newCache = findCache(filename);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.deleteCallback = deleteCallback;
                    newCache.statusListener = cacheListener;
                    if (newCache != currentCache && currentCache != null)
                        newCache.merge(currentCache);
                    currentCache = newCache;
                    // The merged map is registered under the current filename, not the merged one,
                    // so the merged items stay with the current file.
                    registerCache(currentFilename, currentCache);
                    bRet = true;
                }
                // The cache file lives in the app's private files directory, which is the same
                // place getFileStreamPath resolves to.
                File file = getFileStreamPath(filename);
                final String fullPath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            //the result is ignored
                        }
                    }).execute(fullPath);
                }
                // Marked right after the delete is started, without waiting for its result, so a
                // failed delete still stops this file from being merged again.
                markNotFound(AudioCacheService.this, filename); //remember that we've already deleted this file for next time
                //remove reference to this cache
                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                    cacheRegistry.remove(filename);
            }
        }
        return bRet;
    }

    //save the current cache to the current file if it has changed
    private void saveCurrentCache() {
        // Nothing is written when the cache has not changed since the last successful save.
        if (isChangedSinceSave()) {
            startSaving(currentFilename, currentCache);
        }
    }

    //registers the current cache under the current filename and saves it
    private void registerAndSaveCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveCacheFile(currentFilename);
    }

    //save the current cache as a file with the specified name
    private void saveCacheFile(final String filename) {
        startSaving(filename, currentCache);
    }

    //saves the passed-in cache to a file with the specified name
    private void startSaving(final String filename, final AudioCacheMap cache) {
        // Requests to save the file that is already being saved are dropped, and savingFilename is
        // cleared only by the saver's SAVED, CANCELLED or ERROR broadcast. If none of these ever
        // arrives, every later save of that filename is skipped.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            savingFilename = filename; //stores the value as a reference so we don't try to save the same file twice at the same time
            final Intent intentSave = new Intent(this, AudioCacheSaver.class);
            // Registered before the save starts so that findCache returns this in-memory map for
            // the filename while it is being written and afterwards.
            registerCache(filename, cache);
            intentSave.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
            ContextCompat.startForegroundService(this, intentSave);
        }
    }
}

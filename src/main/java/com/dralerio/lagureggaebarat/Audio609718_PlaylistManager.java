/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist lives in a static field that other components read and replace through
 * static accessors. A load reads a cached playlist file through Playlist.PlaylistFile and checks
 * its age. An expand rebuilds the loaded playlist from four string-array resources through
 * Playlist.PlaylistBuilder and can chain into a save. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so static status queries work without a service
 * instance, and results go out as local broadcasts; a cancel intent is caught in onStartCommand on
 * the main thread, setting flags the worker checks.
 */
package com.dralerio.lagureggaebarat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio609718_PlaylistManager
    extends IntentService
{

    // Constants for intents and broadcasts
    private static final String PREFIX = "com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.";
    /**
     * Action strings route each queued intent to its branch in onHandleIntent; CANCEL is acted on
     * in onStartCommand instead.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Local broadcast actions sent when a request ends; on ERROR and PLAYLIST_NOT_LOADED,
     * receivers tell failure kinds apart by the STATUS extra.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extra keys used both to read request parameters and to fill the outgoing broadcast payloads.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.lagureggaebarat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.dralerio.lagureggaebarat.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.dralerio.lagureggaebarat.PlaylistManager.extra.STATUS";

    // The playlist that has been loaded (or expanded or set since)
    private static Playlist loadedPlaylist = null;

    // Support for cancelling playlist management tasks
    private volatile boolean cancelled = false;

    /**
     * Written by the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each holds the latest loader or builder, which is how cancel requests reach
     * running work.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Broadcast related
    private LocalBroadcastManager broadcastManager = null; // For local broadcasts
    /**
     * Mirrors the value last stored in shared preferences; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so the specific status must be set before those
     * broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Other constants
    private static final String PREFS = "com.dralerio.lagureggaebarat.Audio609718.PlaylistManager";

    /**
     * Key under which storeStatus writes and readStatus reads the status enum name.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio609718_PlaylistManager() {
        super("Audio609718_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, so loadPlaylist accepts the cached file however
     * old it is; without that extra, onHandleIntent would apply its own fallback age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio609718_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // A maxAgeMillisecs of zero or less accepts a cached playlist of any age
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null unless the file loads, is not cancelled and passes the age check; every other
        // outcome is reported only through the status.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        try {
            if (playlistLoader != null) {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();

                // Load the cached playlist file
                playlistLoader.load(this, filename);

                // A loader that reports failure without throwing is treated the same as an I/O
                // error.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistLoader.isCancelled()) {
                    // Check age of the cached file
                    long age = now - playlistLoader.lastModified;
                    // Example: with maxAgeMillisecs 60000 and a file modified 90000 ms before now,
                    // age is 90000, so the status becomes STALE and null is returned; a
                    // lastModified later than now gives a negative age, which is also STALE.
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        // Parse the file into a playlist
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Works from any context because it reads the persisted status, not an instance field, and
     * returns UNKNOWN if nothing was ever stored; stored values come only from storeStatus as enum
     * names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist that later SAVE and EXPAND requests work on; the field is
     * static, so it outlives any one service instance.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio609718_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it wraps the playlist in a new PlaylistFile, which also becomes the
     * loader that cancel and onDestroy can reach.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* No playlist ID */);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED broadcast carries only the filename, not the playlist ID.
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null /* No playlist ID */);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference match once it
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Store the string value of the status under the specified key
    private void storeStatus(String prefKey, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    // Strings filename and playlistId are optional and should be null unless suitable for the error
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status names the failure, which is why callers set the specific error status
        // before calling this.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load, expand or setLoadedPlaylist stores a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expand in progress reports
     * true from both.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* Service api */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent call, and every broadcast
        // helper uses it without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while status is SAVING, so a save under way is not marked cancelled
     * when the service is torn down; loads and pending or running expands are cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel loading / parsing of the current playlist
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            // Stop the parser
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        // Cancel expanding of the current playlist
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // LOADING is stored first; a rejected, failed or cancelled load then overwrites it
                // with a more specific status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The fallback applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* No playlist ID */);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Did we get cancelled?
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation overrides whatever status loadPlaylist set, even when it
                    // returned a playlist, and that playlist is then not stored.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null /* No playlist ID */);
                    return;
                }

                // Did we end up with a playlist?
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only after a successful, uncancelled load,
                    // so later EXPAND and SAVE requests use it.
                    loadedPlaylist = playlist;

                    playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
                    // receivers can tell why nothing was loaded.
                    playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
                return;
            }

            // Expanding needs a playlist already held in loadedPlaylist; the intent supplies only
            // resource IDs and the optional save settings.
            if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                Playlist playlistBuilt = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    // ID of the playlist being expanded
                    final String id = playlist.id;

                    // Resource IDs point to the source data
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    // An absent extra gives ID 0, which is not a valid resource ID.
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A null filename passes the empty-string check, so saveAfterExpanding can be
                    // true with no filename; savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // A cancel that arrived before the builder exists stops here; the error
                    // broadcast carries the playlist ID but no filename.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* No filename */, id);
                        playlistBuilt = null;
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist with this information
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create the builder to do the work
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.type = playlist.type;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                playlistBuilt = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* No filename */, null /* No playlist ID */);
                    return;
                }

                // Did we get cancelled?
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    // A builder cancelled mid-build, from onStartCommand or onDestroy, takes
                    // precedence over any playlist it returned.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null /* No filename */, playlist.id);
                    return;
                }

                // Did we end up with a playlist?
                if (playlistBuilt != null) {
                    // Yes!
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlistBuilt);
                } else {
                    // Reached when no builder ran, for example when getResources returned null, or
                    // when build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* No filename */, playlist.id);
                    return;
                }

                // Broadcast playlist expanded event
                if (playlistBuilt != null) {
                    Intent intentPlaylistExpanded = new Intent();
                    intentPlaylistExpanded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                    intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here a later SAVE request writes the expanded playlist, not the one
                    // that was loaded.
                    loadedPlaylist = playlistBuilt; // Always null-guarded since we would already returned

                    intentPlaylistExpanded.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistBuilt.id);
                    broadcastManager.sendBroadcast(intentPlaylistExpanded);
                }

                // The save runs only after the EXPANDED broadcast and ends in SAVED or
                // ERROR_SAVING, each with its own broadcast.
                if (saveAfterExpanding) {
                    final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    savePlaylist(playlistBuilt, filename);
                }
                return;
            }

            if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // Store the loaded playlist under the specified filename
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and writes whatever loadedPlaylist holds right
                // now, ending with ERROR_SAVING if nothing has been loaded or set.
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }

            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while an earlier request is still running on the worker thread.
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
                // Checked by the worker thread
                cancelled = true;

                // Stop the parser
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                // Stop the builder
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // No reason to remain once we've set those flags
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, later reaching the empty CANCEL branch
        // of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

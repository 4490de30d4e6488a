/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any context without a service instance. A loaded or
 * expanded playlist is kept in a static field that later expand and save requests read. Cancel
 * requests arrive through onStartCommand and flag the volatile loader, expander and cancelled
 * fields, which the worker checks after each long step.
 */
package com.dralerio.lagureggaebarat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is the PlaylistManager service for Audio609716.
 */
public class Audio609716_PlaylistManager extends IntentService {

	/**
	 * Returned by getActionPrefix; every action and broadcast constant below begins with this same
	 * text.
	 */
	private static final String ACTION_PREFIX = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.";
	
	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead,
	 * so it does not wait behind queued work.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.action.EXPAND";
	
	/**
	 * Outcome broadcasts; ERROR and NOT_LOADED carry the current status name in EXTRA_STATUS so
	 * receivers can tell why the request failed.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.ERROR";
	
	/**
	 * When MAX_AGE is absent the load uses DEFAULT_MAX_AGE_MILLISECS, and a value of zero or less
	 * turns the age check off. Resource ids default to 0 when absent.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.lagureggaebarat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dralerio.lagureggaebarat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS = "com.dralerio.lagureggaebarat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Preferences file whose STATUS key holds a PlaylistStatus constant name.
	 */
	private static final String PREFS_NAME = "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// These are 24 hours, expressed in millisecs:
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	
	/**
	 * Static, so it outlives each service instance; set on a successful load or expand and read by
	 * later expand and save requests.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set only by a cancel request; load and expand handling check it before reporting success.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio609716_PlaylistManager() {
		super("Audio609716_PlaylistManager");
	}

	/**
	 * Max age 0 disables the staleness check, so a file last changed a week ago still loads as
	 * FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio609716_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field is set first so broadcastError, which reads status, reports the new value;
	 * persisting lets other components see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with an
	 * automatic save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish when the status is SAVING; any other running
		// load or save is marked CANCELLED.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// A null or empty name fails at once with ERROR_LOADING and an error broadcast
			// carrying no filename.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Cancellation is checked after the blocking load returns, so a cancel that arrives
			// mid-load reports CANCELLED_LOADING instead of a result.
			if (cancelled ||
				                    (loader != null && loader.isCancelled()) ||
				                    (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status here was set by loadPlaylist, such as NOT_FOUND, STALE or
				// ERROR_LOADING, and tells the receiver the reason.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			
			// Copied to a local so a concurrent setCurrentPlaylist cannot change which playlist is
			// expanded partway through.
			Playlist initialPlaylist = currentPlaylist; // may be null
			if (initialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String initialPlaylistID = initialPlaylist.id;

			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty name disables autoSave here; a missing name with the flag set still
			// tries to save, and savePlaylist then reports ERROR_SAVING.
			final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylistID);
				return;
			} else if (initialPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder starts from the existing id and title, and the copied type and
					// modes keep the expanded playlist playing the same way.
					expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						
						// Copies the playlist's attributes to the expander.
						expander.type = initialPlaylist.type;
						expander.shuffleMode = initialPlaylist.shuffleMode;
						expander.repeatMode = initialPlaylist.repeatMode;
						expander.ownerClassName = initialPlaylist.ownerClassName;
	
						// The four arrays are passed as parallel lists, one entry per track at the
						// same index.
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// expander.cancel() from onStartCommand or onDestroy may have stopped the build; that
			// case is reported as cancelled rather than as a result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylistID);
				return;
			}
			
			if (playlist != null) {
				// EXPANDED is recorded and AudioService is told before the broadcast; an autoSave
				// then moves the status on to SAVING and SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (autoSave) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);		
				broadcastError(null, initialPlaylistID);
			}

		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand().
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the request is queued, so a cancel reaches a busy worker at
		// once instead of waiting its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			try {
				// Taken before load, so time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if ((loader.isCancelled() || loader.hasFailed())) {
					// Cancelled or Error Loading
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long lastModified = loader.lastModified;
				long age = now - lastModified;
				
				// With the default limit of 86,400,000 ms, a file modified 25 hours ago has age
				// 90,000,000 and is STALE; a timestamp in the future gives a negative age and is
				// also STALE.
				if (maxAgeMillisecs > 0							// Indicates age limit enforcement
					&& (age < 0									// date is invalid
						|| age > maxAgeMillisecs)) {			// > maximum age
					setStatus(PlaylistStatus.STALE);
					return null;								// Return failure
				}
				// FRESH is set and AudioService is told here; the LOADED broadcast is sent
				// afterwards by onHandleIntent.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name fails before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		
		// Stored in the shared loader field so onDestroy and a cancel request can reach the save
		// in progress.
		loader = new Playlist.PlaylistFile(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read when the broadcast is built, so setStatus must come before each
		// broadcastError call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a readStatus that runs right after this call
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
}

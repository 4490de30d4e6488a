/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller list from the current one plus four string-array resources, and SAVE writes the current
 * list to a file. Each outcome goes out as a local broadcast, and the latest PlaylistStatus is
 * stored in private shared preferences so other components can poll it through readStatus and the
 * is* helpers. The static currentPlaylist carries data between actions, so EXPAND and SAVE depend
 * on an earlier LOAD or setCurrentPlaylist call. CANCEL acts in onStartCommand on the main thread,
 * through the volatile fields that the worker thread checks.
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

public class Audio609783_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action and extra strings and for the shared-preferences file name used by
	 * saveStatus and readStatus.
	 */
	private static final String PACKAGE_NAME = "com.dralerio.lagureggaebarat.";

	public static final String ACTION_PREFIX = PACKAGE_NAME
			+ "Audio609783.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	/**
	 * Unlike ACTION_PREFIX, this leaves out the Audio609783 segment, so EXTRA_FILENAME is
	 * "com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME".
	 */
	public static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS with the status name at send time, plus EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID when they are known.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread; setStatus keeps it
	 * equal to the stored preference value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand and never reset in this class, so each later LOAD or EXPAND handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared by LOAD, EXPAND, SAVE and
	 * callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Kept in fields so onStartCommand and onDestroy can mark in-progress work as cancelled from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio609783_PlaylistManager() {
		super(Audio609783_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist; without this extra,
	 * onHandleIntent would use its 24-hour default.
	 */
	static Intent createLoadIntent(Context extActivity,
			String filename) {
		Intent intent = new Intent(Audio609783_PlaylistManager.ACTION_LOAD, null, extActivity,
				Audio609783_PlaylistManager.class);
		intent.putExtra(Audio609783_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio609783_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns a list only when the file loads and is fresh enough; otherwise it returns null and
	 * leaves the reason in status (NOT_FOUND, STALE or ERROR_LOADING), or nothing for a cancelled
	 * load. For example, with a max age of 86,400,000 and a file modified 3,600,000 ms ago, the
	 * age 3,600,000 is within range and the status becomes FRESH.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliSeconds) {
		Playlist result = null;
		this.store = new Playlist.PlaylistFile();
		if (this.store == null)
			return result;
		try {
			// The time is taken before the load, so time spent reading does not count toward the
			// playlist's age.
			final long currentTime = System.currentTimeMillis();
			this.store.load(this, filename);
			// A cancelled or failed open returns null; a failed one sets ERROR_LOADING, a
			// cancelled one is reported by the caller's cancel check.
			if (this.store.isCancelled() || this.store.hasFailed()) {
				if (this.store.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				final long playlistAge = currentTime - this.store.lastModified;
				// A negative age means lastModified is in the future; with a positive max age this
				// is treated as STALE.
				if ((maxAgeMilliSeconds <= 0)
						|| ((playlistAge >= 0) && (playlistAge <= maxAgeMilliSeconds))) {
					result = this.store.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// The listener is called here, before onHandleIntent checks for cancellation
					// and sets currentPlaylist.
					AudioService.onPlaylistLoaded(result);
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Rejects a null list or a null or empty name with ERROR_SAVING. Otherwise it sets status to
	 * SAVING, which also stops onDestroy from cancelling the store, and ends in SAVED or
	 * ERROR_SAVING, each with a matching broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);
		this.store = new Playlist.PlaylistFile(playlist);
		if (this.store == null)
			return;
		try {
			this.store.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			e.printStackTrace();
		}
	}
	
	/**
	 * The status is written to preferences as well as the field so components that do not bind to
	 * the service can read it through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(Audio609783_PlaylistManager.PACKAGE_NAME
				+ "Audio609783.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs == null)
			return;

		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor == null)
			return;

		editor.putString(key, value.name());
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows it.
		editor.commit();
	}
	
	/**
	 * Sends the current status, so callers set the error status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio609783_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio609783_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(Audio609783_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio609783_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key is missing. The value comes from setStatus, which stores enum
	 * names, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper extActivity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = extActivity.getSharedPreferences(Audio609783_PlaylistManager.PACKAGE_NAME
				+ "Audio609783.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs == null) ||
				sharedPrefs.contains("STATUS") == false)
				return result;

		result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
	
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper extActivity) {
		final PlaylistStatus status = Audio609783_PlaylistManager.readStatus(extActivity);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper extActivity) {
		final PlaylistStatus status = Audio609783_PlaylistManager.readStatus(extActivity);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper extActivity) {
		final PlaylistStatus status = Audio609783_PlaylistManager.readStatus(extActivity);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static /*package*/ void setCurrentPlaylist(Playlist playlist) {
		Audio609783_PlaylistManager.currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the store is left untouched, so a write in progress is not marked
	 * cancelled; a running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.store != null) &&
					(this.store.isLoading() || this.store.isSaving()))
				this.store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((this.expander != null) &&
				(this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService calls this on a single worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio609783_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio609783_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMilliSeconds = intent.getLongExtra(Audio609783_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				if ((filename == null) || ("".equals(filename))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				Playlist loadedList = loadPlaylist(filename,
						maxAgeMilliSeconds);

				// Cancellation is checked after loading and takes precedence even when a list was
				// loaded.
				if ((this.cancelled) || ((this.store != null) && this.store.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);

				} else if (loadedList != null) {
					if (loadedList != null) {
						final Intent loadedBroadcast = new Intent();
						loadedBroadcast.setAction(Audio609783_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers can read it
						// through getCurrentPlaylist.
						Audio609783_PlaylistManager.currentPlaylist = loadedList;
						loadedBroadcast.putExtra(Audio609783_PlaylistManager.EXTRA_FILENAME, filename);
						loadedBroadcast.putExtra(Audio609783_PlaylistManager.EXTRA_PLAYLIST_ID, loadedList.id);
						broadcastManager.sendBroadcast(loadedBroadcast);
					}
				} else {
					// The status extra tells receivers why nothing was loaded: NOT_FOUND, STALE or
					// ERROR_LOADING.
					final Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast.setAction(Audio609783_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedBroadcast.putExtra(Audio609783_PlaylistManager.EXTRA_STATUS, this.status.name());
					notLoadedBroadcast.putExtra(Audio609783_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedBroadcast);

				}
			} else if (Audio609783_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The current list is the prototype for the expansion; when it is null, the branch
				// at the end reports ERROR_EXPANDING with no playlist id.
				Playlist prototypeList = Audio609783_PlaylistManager.currentPlaylist;
				Playlist expandedList = null;
				if (prototypeList != null) {
					String playlistId = prototypeList.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					// All four array ids are required: with the default 0, getStringArray throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra(Audio609783_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Audio609783_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(Audio609783_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(Audio609783_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio609783_PlaylistManager.EXTRA_FILENAME);
					// A null filename still reads the flag because !"".equals(null) is true;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveFile = (!"".equals(filename)) ? intent
								.getBooleanExtra(Audio609783_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										false)
								: false;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, prototypeList.id);
						return;
					} else if (prototypeList != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									prototypeList.id, prototypeList.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The id and title come through the constructor; these lines copy
								// the remaining settings from the prototype.
								expander.type = 
										prototypeList.type;
								expander.shuffleMode = 
										prototypeList.shuffleMode;
								expander.repeatMode = 
										prototypeList.repeatMode;
								expander.ownerClassName = prototypeList.ownerClassName;
								expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation of the builder is checked first, so a cancelled expansion is
					// never reported as EXPANDED.
					if ((expander != null) && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedList != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The listener receives the expanded list. currentPlaylist is replaced
						// with it only below.
						AudioService.onPlaylistExpanded(expandedList);
						if (expandedList != null) {
							final Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(Audio609783_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast and before the
							// optional save, so a later SAVE action also writes the expanded list.
							Audio609783_PlaylistManager.currentPlaylist = expandedList;
							expandedBroadcast.putExtra(Audio609783_PlaylistManager.EXTRA_PLAYLIST_ID, expandedList.id
									);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}
						// After the EXPANDED broadcast, the save sends its own SAVED or error
						// broadcast and leaves the final status at SAVED or ERROR_SAVING.
						if (saveFile)
							this.savePlaylist(expandedList, filename);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio609783_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = Audio609783_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Audio609783_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (Audio609783_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}

		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches work already
		// running on the worker thread. The CANCEL intent is still passed to super and queued, and
		// onHandleIntent ignores it. stopSelf then leads to onDestroy, which cancels the expander
		// again.
		if (intent != null) {
			if (Audio609783_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				// Playlist canceled
				this.cancelled = true;
				if (this.store != null)
					this.store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if ((this.expander != null))
					this.expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


}

package com.dralerio.lagureggaebarat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dralerio.lagureggaebarat.Playlist.PlaylistBuilder;
import com.dralerio.lagureggaebarat.Playlist.PlaylistFile;
import com.dralerio.lagureggaebarat.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand and save requests one at a time on a worker thread,
 * persisting each status change to shared preferences and reporting results through local
 * broadcasts.
 */
public class Audio609717_PlaylistManager extends IntentService {
	/** Single playlist currently in use. */
	private static Playlist currentPlaylist;

	/** Indicates status of this manager's most recent request. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Indicates a full, top-level request to cancel playlist loading. */
	private volatile boolean cancelled;

	/** Most recent playlist file loader or saver; null until the first load or save. */
	private volatile PlaylistFile loader;

	/** Most recent builder; null until the first expansion. */
	private volatile PlaylistBuilder expander;

	/** Obtains access to the local broadcast mechanism. */
	private LocalBroadcastManager broadcastManager;

	public Audio609717_PlaylistManager() {
		super("Audio609717_PlaylistManager");
	}

	/**
	 * Implements the {@link #ACTION_LOAD} action: attempts to load the playlist from a file on local
	 * storage.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 *            maximum accepted file age; 0 or less accepts any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		this.loader = new PlaylistFile();
		try {
			if (this.loader != null) {
				// Timestamp file first for age checking.
				long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);

				// Is this request being cancelled?
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {

					// A negative age means the file's timestamp lies in the future; with a
					// positive limit such a file is treated as stale rather than fresh.
					long fileAgeMillisecs = currentTimeMillis - this.loader.lastModified;
					// Example: limit 86400000 (one day) and a file modified 90000000 ms ago gives
					// STALE and null, so the caller broadcasts PLAYLIST_NOT_LOADED.
					if (maxAgeMillisecs > 0
							&& (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The playback service is told about the loaded playlist before the
						// manager stores it as current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, separately from other I/O errors, so
			// clients can tell "no saved playlist" from a failed read.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Loads up the persisted status of the most recent (or, possibly, current in-progress) request.
	 * 
	 * @param hostContext
	 *            client Context
	 * 
	 * @return status of most recent playlist request
	 */
	static PlaylistStatus readStatus(ContextWrapper hostContext) {
		// UNKNOWN is returned when nothing has been persisted yet. valueOf throws if the stored
		// string is not a PlaylistStatus constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The preferences file name is the action prefix without its trailing dot; putStatus must
		// use the same name or readers will never see the status.
		SharedPreferences statusPrefs = hostContext.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(VALUE_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(statusPrefs.getString(VALUE_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Shared string prefix used in all action strings.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets or clears the currently active playlist.
	 * 
	 * @param playlist
	 *            may be null, to unset the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio609717_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Implements {@link #ACTION_SAVE} action and combines that functionality with saving an expanded
	 * playlist after expansion.
	 * 
	 * @param playlist
	 * @param filename
	 *            target location for saved playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename fails at once with ERROR_SAVING and an error broadcast
		// carrying the filename, if any.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistFile(playlist);
			if (this.loader == null) {
				// Quick exit, since this request should not reach here:
				return;
			}

			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Caches current status, then uses {@link #putStatus(String, PlaylistStatus)} to save in shared preference so that
	 * client activity may check playlist loading progress.
	 * 
	 * @param playlistStatus
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is cached so broadcastError can put the current status into its extras without
		// reading preferences back.
		this.status = playlistStatus;
		putStatus(VALUE_KEY_STATUS, playlistStatus);
	}

	/**
	 * Uses an {@link Intent} to notfiy interested BroadcastReceivers that new playlist was saved to local storage.
	 * 
	 * @param filename
	 *            playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves a status value string in this manager's shared preferences.
	 * 
	 * @param key
	 * @param stat
	 */
	private void putStatus(String key, PlaylistStatus stat) {
		SharedPreferences statusPrefs = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(key, stat.name());
				// commit() writes synchronously, so a client calling readStatus right after a
				// broadcast sees the status that was set before it.
				statusEditor.commit();
			}
		}
	}

	/**
	 * Sends a playlist error broadcast, including status, filename, and/or playlist ID to give further details.
	 * 
	 * @param filename
	 *            give this if filename caused the error, otherwise null
	 * @param playlistId
	 *            give this if playlist ID caused the error, otherwise null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so setStatus must be called before this method to
		// report the right cause.
		broadcastIntent.putExtra(EXTRA_KEY_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the currently active playlist.
	 * <p>
	 * Application-wide state.
	 * 
	 * @return {@link #currentPlaylist}, may be null
	 */
	static Playlist getCurrentPlaylist() {
		return Audio609717_PlaylistManager.currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any component without binding to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper hostContext) {
		return readStatus(hostContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper hostContext) {
		PlaylistStatus status = readStatus(hostContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper hostContext) {
		PlaylistStatus status = readStatus(hostContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is never marked cancelled on destroy, so a write that has started is
		// left to finish.
		if (this.status != PlaylistStatus.SAVING
				&& !(this.loader == null || !(this.loader.isLoading() || this.loader.isSaving()))) {
			this.loader.state = LoaderState.CANCELLED;
		}
		if (!(this.expander == null || !(this.expander.isRunning() || this.expander.isPending()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			Resources appResources;
			String[] urls;
			String[] titles;
			String[] descriptions;
			String[] types;

			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// Defaults to one day:
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS,
						86400000L);

				// Load action presupposes a local playlist, so bail if we weren't given a filename:
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// Detect cancellation, if it was requested.
					// Don't complete the request with a broadcast.
					if (this.cancelled || this.loader != null && this.loader.isCancelled()
							|| this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {

						if (newPlaylist != null) {
							if (newPlaylist != null) {
								// Notify registered receivers that the loaded playlist is now available.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist becomes current before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see the new one.
								Audio609717_PlaylistManager.currentPlaylist = newPlaylist;

								broadcastIntent.putExtra(EXTRA_KEY_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID,
										newPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result without cancellation covers stale, missing, failed or
							// unreadable files; the status extra tells receivers which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_KEY_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_KEY_FILENAME, playlistFilename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand a previously loaded playlist, if it's available:
				Playlist expandablePlaylist = Audio609717_PlaylistManager.currentPlaylist;
				String expandablePlaylistId = null;

				if (expandablePlaylist != null) {
					expandablePlaylistId = expandablePlaylist.id;

					// Resource IDs default to 0 when absent, and getStringArray throws for ID 0,
					// so all four extras are needed for expansion.
					int urlsId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					String filenameToSaveTo = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// Saving is skipped for an empty filename; a missing filename still passes
					// this check and is then rejected by savePlaylist.
					boolean saveAfterExpanding = ! "".equals(filenameToSaveTo) && intent.getBooleanExtra(
							EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					// A cancel received before this request started is honoured before any
					// building begins.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylist.id);
						return;
					} else if (expandablePlaylist != null && (appResources = getResources()) != null) {
						this.expander = new PlaylistBuilder(expandablePlaylist.id,
								expandablePlaylist.title);
						if (this.expander != null) {
							urls = appResources.getStringArray(urlsId);
							titles = appResources.getStringArray(titlesId);
							descriptions = appResources.getStringArray(descriptionsId);
							types = appResources.getStringArray(typesId);

							this.expander.type = expandablePlaylist.type;
							this.expander.shuffleMode = expandablePlaylist.shuffleMode;
							this.expander.repeatMode = expandablePlaylist.repeatMode;
							this.expander.ownerClassName = expandablePlaylist.ownerClassName;

							// The builder copies type, shuffleMode, repeatMode and ownerClassName from the
							// loaded playlist, so the expanded playlist keeps those fields.
							newPlaylist = this.expander.addTracks(urls, titles, descriptions, types)
									.build();
						}
					}

					// The expander's cancel state is checked before the result, so a cancel during
					// building ends with CANCELLED_EXPANDING even if a playlist was built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The service is passed the expanded playlist; only after this call does
						// it become current.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio609717_PlaylistManager.currentPlaylist = newPlaylist;

							broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save final playlist if that was requested:
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filenameToSaveTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandablePlaylistId);
					}
				} else {
					// Expansion needs a playlist loaded by an earlier ACTION_LOAD; without one the
					// error broadcast carries no filename and no ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save a previously expanded playlist.
				savePlaylist(Audio609717_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because onHandleIntent would queue it behind
		// the request it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context appContext, String filename) {
		Intent loadIntent = new Intent(Audio609717_PlaylistManager.ACTION_LOAD, null, appContext,
				Audio609717_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		// A max age of 0 accepts a file of any age, overriding the one-day default used when the
		// extra is absent.
		loadIntent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Action strings and the preferences name derive from this prefix; the extra keys use a
	 * separate literal prefix.
	 */
	private static final String ACTION_PREFIX = "com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.";

	// action strings:
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// String constants for broadcast actions:
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extra keys:
	public static final String EXTRA_KEY_FILENAME = "com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.dralerio.lagureggaebarat.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_KEY_FILES_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_KEY_TITLES_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_KEY_PLAYLIST_ID = "com.dralerio.lagureggaebarat.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_KEY_STATUS = "com.dralerio.lagureggaebarat.PlaylistManager.extra.STATUS";
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.dralerio.lagureggaebarat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// value keys (for shared preferences):
	private static final String VALUE_KEY_STATUS = "STATUS";
}

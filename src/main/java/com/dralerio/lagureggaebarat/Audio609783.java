/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives playback through a
 * bound AudioService and track caching through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by the
 * Audio609783_PlaylistManager service, whose results return as local broadcasts to
 * PlaylistManagerReceiver. Service bindings and the three receivers are set up in onStart and
 * released in onStop, so code that touches audioService or cacheService first checks them for
 * null. Shuffle and repeat modes are stored in SharedPreferences and pushed to both the local
 * playlist and the service's copy. Row context menus set a track as a system sound after a
 * write-settings and storage permission flow, share it, or show its info through dialog 3
 * (progress) and dialog 2 (details).
 */
package com.dralerio.lagureggaebarat;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and, through the three this arguments
 * in refreshList, the row-click and row context-menu listener for PlaylistAdapter.
 */
public class Audio609783 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Shared by all instances of this activity; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Stays -1 until onCreate fills it from AppInfo; the share paths use it to name the app in
	 * default share text.
	 */
	int appLabelId = -1;
	/**
	 * The trackInfo fields hold what dialog 2 displays; showTrackInfo fills them and they are
	 * saved in the instance state so a recreated activity can refill the dialog.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while permissions are
	 * requested, and -1 when nothing is pending; the same value is used as the permission request
	 * code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist position of the track waiting for a sound assignment; reset to -1 together with
	 * pendingRingtoneType.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * These colors are replaced by applyThemeColors during onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int audioColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	private MenuItem refreshMenuItem;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when it is
	 * set.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; its OK button and cancel listener set it back to false.
	 */
	boolean showingTrackInfo;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheCallbacks pendingTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, because serviceBound turns true only
	 * later in onServiceConnected; it keeps onStart from binding twice.
	 */
	private boolean bindingInProgress = false;
	private boolean autoPlayPending;
	/**
	 * Records a refresh-animation request made before the options menu existed;
	 * onCreateOptionsMenu starts the animation when it sees it.
	 */
	private boolean startProgressWhenReady;
	private CacheSyncTask cacheTask;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareOptionAllowed = true;
	TrackInfoTask infoTask;
	/**
	 * The track whose info is being fetched for dialog 3; when it is non-null it is saved as a
	 * parcelable, and its presence after recreation tells onCreate that a fetch was under way.
	 */
	AudioItem pendingInfoItem;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Phase of the paused-time blink; each tick shows the view when true and then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; track info
	 * results are shown through it.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A live-stream URL equal to this value skips the metadata download in onPrepareDialog and
	 * shows title-only info; it survives recreation through the saved state.
	 */
	volatile String lastFailedUrl;
	private int lastRotation = -1;
	/**
	 * Last text passed to setTrackTitle; it is saved in the state and compared with the no_track
	 * string to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none; onServiceConnected
	 * or refreshList plays it once and resets it.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current time view on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is looked up lazily by setCurrentTime, so the first ticks may run
			// before it exists.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Lowercases "Audio" and appends the suffix, which gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio609783_activity_title);

		// The controls layout is inflated into the stub; with NO_ID as inflated id the inflated
		// root keeps whatever id its own layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons swaps their
		// visibility later; the other buttons only need this activity as listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// Rows come from the PlaylistAdapter that refreshList attaches once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}

		// Becomes true when a track-info fetch was in progress at save time; together with
		// showingTrackInfo it picks the load age below.
		boolean showingInfo = false;
		if (savedInstanceState != null) {
			// These keys mirror the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once so the bar is not blank until the audio service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded with a one-day
		// max age (86400000 ms = 24 × 60 × 60 × 1000), or with 0 when track info was showing or
		// being fetched.
		if (!Audio609783_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio609783_track_types,
																R.array.Audio609783_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built here from the resource arrays with modes from
				// prefs, and refreshList attaches it to the list at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio609783/playlist_3";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio609783_track_files,
						R.array.Audio609783_track_titles,
						R.array.Audio609783_track_descriptions,
						R.array.Audio609783_track_types);
				tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// A load is already running and its result will arrive as a broadcast; on recreation
			// the expandable flag comes from the saved state, so it is recomputed only on first
			// creation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio609783_track_types,
																	R.array.Audio609783_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu is not built yet, startRefreshAnimation only records the request in
			// startProgressWhenReady.
			if (Audio609783_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume buttons control the music stream in this activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the initial display rotation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing -1 makes applyThemeColors take the icon color from the toolbar theme.
		applyThemeColors(-1);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when non-null, because onCreate treats the key's presence as a fetch in
		// progress.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the info dialog is showing; otherwise onCreate
		// reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
		// service if it isn't running.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent i = new Intent("com.dralerio.lagureggaebarat.audio.action.START",
					null, this, AudioService.class);
			i.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, BIND_AUTO_CREATE);
		}
		// cacheBound is set only in onServiceConnected, and onStop unbinds only when it is set.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// The receivers go through LocalBroadcastManager, so only broadcasts sent through the same
		// manager in this process reach them; the null checks register each one once per
		// start/stop cycle.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralerio.lagureggaebarat.broadcast.STATE_CHANGED");
			filter.addAction("com.dralerio.lagureggaebarat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dralerio.lagureggaebarat.broadcast.POSITION_CHANGED");
			filter.addAction("com.dralerio.lagureggaebarat.broadcast.TRACK_CHANGED");
			filter.addAction("com.dralerio.lagureggaebarat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dralerio.lagureggaebarat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the new connection callback runs, audioService is whatever reference remains from
		// an earlier bind, or null, which resets the controls to the no-track state.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's saved status decides the action: EXPANDED
		// triggers a fresh expand, SAVED reloads with a one-day max age, and any other status
		// leaves the list as is.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio609783_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving on every pause lets restoreListPosition scroll back to the same row after the
		// list is rebuilt.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are written back through the manager unless it is already saving.
		if (playlistExpandable && !Audio609783_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The cache sync task starts each time the cache service connects, so it is cancelled here
		// with interruption.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindingInProgress also counts, so a bind that never reached onServiceConnected is still
		// released.
		if (serviceBound || bindingInProgress) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes setTrackTitle and refreshPlaybackUi look the views up again on the
		// next start.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}

	@Override
	public void onDestroy() {
		// Cancelling the info task keeps its result from arriving after the activity is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is pinned to the toolbar with an icon; otherwise it is
		// removed from the menu.
		if (shareOptionAllowed) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and an animation requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the current entries of the shuffle and repeat submenus.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.shuffle_mode_off;
				Playlist.ShuffleMode mode = getShuffleMode();
				switch (mode) {
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
						id = R.id.shuffle_mode_on;
						break;
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * result stays false for items not handled here, so they also reach the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// The scroll position is saved first so the list can return to it when the expanded
			// playlist arrives and refreshList restores the position.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.share: {
				String shareText = "";
				String text;

				// If media is playing, share its description.

				if ((audioService != null) && audioService.hasMedia()) {
					text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0)
							&& !text.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) &&
							currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}

				// Otherwise share the description of the currently-selected track, if any.

				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// getTrackDescription already wraps its text in the listening_to string.
					shareText = getTrackDescription(playlist.getCurrentItem());
				}

				// If no text has been set, create default text.

				if (shareText.length() == 0) {
					// Falls back to the app's name so the share text is never empty.
					shareText = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				result = true;
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					// The stop is sent as a start command carrying the service's own stop action.
					Intent i = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i);
				}
				result = true;
			}
			break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;

			// The shuffle entries pass no toast text, and result stays false, so the superclass
			// handler also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				// Repeat changes from the menu apply only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			default:
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code promptWriteSettings uses for the system write-settings screen;
		// the result code is ignored and the permission is queried again directly.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With write access granted, a pending request moves on to applyToSound, which
				// handles the storage permission; without it the request is dropped.
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					applyToSound(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the context-menu groups that applyToSound passed as request
		// codes, mapped here to RingtoneManager types.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, granted or not, including the default case.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" style name.
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();

			// Play hands the activity's playlist to the service, resets its retry count, and sends
			// the play action with the current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					int pos = (playlist != null ? playlist.getCurrentIndex() : 0);
					Intent i = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					i.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", pos);
					i.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, prev goes to the service; otherwise
				// only the local selection moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as prev: the service advances when it plays this playlist, otherwise
				// the local playlist advances with reason MANUAL.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Returns the shuffle mode saved in prefs. Without prefs, returns the playlist's shuffle
	 * mode if a playlist exists, otherwise the service's, or SEQUENTIAL if no service exists yet.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * getPrefs normally returns a preferences object, so getShuffleMode's fallbacks are reached
	 * only when it is null; a missing key reads as SEQUENTIAL, and an unrecognized stored name
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString =
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		} else {
			mode = null;
		}
		return mode;
	}

	/**
	 * Returns the repeat mode saved in prefs. Without prefs, returns the playlist's repeat
	 * mode if a playlist exists, otherwise the service's, or OFF if no service exists yet.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * A missing key reads as OFF; an unrecognized stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString =
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		} else {
			mode = null;
		}
		return mode;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The index is set on the local playlist first, then the row's item is fetched from the
	 * adapter; without an adapter item or a service, nothing is sent.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(pos) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				// Autoplay is switched off before the explicit play command.
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				i.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", pos);
				startService(i);

				// Clearing titleView makes the next setTrackTitle look the view up again.
				titleView = null;

				// Bind if the service connection hasn't completed yet.
				if (!serviceBound) {
					bindingInProgress = true;
					// The bind reuses the play intent, and bindingInProgress keeps onStart from
					// binding again before the connection returns.
					bindService(i, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes in a named file; the list position uses getPreferences
	 * instead, a separate file per activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dralerio.lagureggaebarat.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, then updates the
	 * icon, stores it and optionally toasts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is not reshuffled when isIdentical reports it matches the
				// local one, which was just shuffled above.
				if (playlist == null || !servicePlaylist.isIdentical(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so the next getSavedShuffleMode reads the new
				// value.
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle icon with the accent tint; SHUFFLE keeps the current
	 * drawable and tints it with audioColor; other modes return early after the accent tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int color;
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = audioColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated before the local playlist, then the icon, the stored preference and
	 * the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
	 * and differ only in tint, accent for OFF and audioColor for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(audioColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(audioColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The same click listener handles OK and Cancel and tells them apart by its which argument;
	 * the cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	private void loadPlaylist(long maxAge) {
		// Ask the PlaylistManager to load the playlist.
		Intent i = new Intent("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.action.LOAD",
				null, this, Audio609783_PlaylistManager.class);
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
		// latter makes the receiver expand the playlist from resources.
		i.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609783_playlist.json");
		i.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * The adapter is created once; later calls only hand it the new playlist so the RecyclerView
	 * keeps its adapter.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_audio609783));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// A requested track starts only when the service is stopped, or paused on a different
		// playlist, so a track already playing this playlist is not interrupted.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean servicePlaylistMatches =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						((audioService.isPaused() && !servicePlaylistMatches))) {
					playTrack(autoPlayTrack);
				}
				// Example: autoPlayTrack 2 with the service paused on this same playlist plays
				// nothing, and the request is still cleared here.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean servicePlaylistMatches =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						((audioService.isPaused() && !servicePlaylistMatches))) {
					playTrack(0);
				}
			} else {
				// With neither autoplay case the method ends here; when playlist or service is
				// null the whole block is skipped and autoPlayTrack is left for
				// onServiceConnected.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key scrolls to the top.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		int firstIndex;

		if (layoutManager != null) {
			// When no row is fully visible, as with an empty list, NO_POSITION is stored as 0.
			firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						// The player state name and current index are saved in the same
						// preferences file as the list position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		// Invalid positions produce no menu at all.
		if ((playlist == null) || !playlist.isValidIndex(pos)) {
			return;
		}

		// Group IDs: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
		AudioItem item = playlist.getItem(pos);
		// Each entry's item id is the playlist position, which is how onContextItemSelected finds
		// the track again.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed) {
			// The ringtone entry appears only where hasTelephony reports a phone radio.
			if (hasTelephony()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationAllowed) {
			menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu; -1 falls through to
		// the superclass.
		int index = item.getItemId();
		if (index != -1) {
			Intent i = null;
			switch (item.getGroupId()) {

				// Each sound group checks write-settings access first; promptWriteSettings stores
				// the request and asks the user, while applyToSound continues with the storage
				// permission.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							applyToSound(1, index);
						} else {
							promptWriteSettings(1, index);
						}
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							applyToSound(2, index);
						} else {
							promptWriteSettings(2, index);
						}
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							applyToSound(3, index);
						} else {
							promptWriteSettings(3, index);
						}
					}
					break;

				// Sharing a row sends its description as plain text, and a missing playlist or
				// item toasts an error.
				case 4:
					if (shareAllowed) {
						int err = 0;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String text = getTrackDescription(track);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppInfo.getName(this, appLabelId));
								}
								i = new Intent();
								i.setAction(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								err = R.string.error_could_not_get_selected_item;
							}
						} else {
							err = R.string.error_no_playlist;
						}
						if (err != 0) {
							Toast.makeText(this, err, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					break;

				// Storing the item before showDialog(3) matters, because onPrepareDialog for
				// dialog 3 reads pendingInfoItem to start the fetch.
				case 6:
					AudioItem audioItem;
					if ((playlist != null) &&
							((audioItem = playlist.getItem(index)) != null)) {
						pendingInfoItem = audioItem;
						showDialog(3);
					}
					break;

				// Groups 11 to 19 are never added by onCreateItemContextMenu. Their handlers still act
				// on the position they are given.
				case 11: { // Download and play
					AudioItem cachedItem;
					if ((playlist != null) &&
							((cachedItem = playlist.getItem(index)) != null)) {
						if (cachedItem.isDownloadable()) {
							if (!cachedItem.type.isLiveStream()) {
								// A fresh request code keeps this PendingIntent separate from
								// earlier ones; with flags 0 a matching existing PendingIntent
								// would be returned with its old extras.
								final int pid = IdGenerator.nextId();
								Playlist pl = playlist;
								String name = cachedItem.title;
								final Intent playIntent = new Intent(
										"com.dralerio.lagureggaebarat.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
								if (pl != null) {
									playIntent.putExtra(
											"com.dralerio.lagureggaebarat.extra.PLAYLIST_ID",
											pl.id);
								}
								playIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_MANAGER_PREFIX",
										Audio609783_PlaylistManager.getActionPrefix());
								if ((name != null) && !name.isEmpty()) {
									playIntent.putExtra("com.dralerio.lagureggaebarat.extra.TITLE", name);
								}
								// The load intent travels with the play intent so the service can
								// reload the saved playlist when it plays the downloaded track.
								Intent loadIntent = Audio609783_PlaylistManager.createLoadIntent(
										this, "Audio609783_playlist.json");
								PendingIntent pendingLoadIntent = PendingIntent.getService(this,
										IdGenerator.nextId(), loadIntent, 0);
								playIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_LOAD_INTENT",
										pendingLoadIntent);
								final PendingIntent pending =
										PendingIntent.getService(this, pid,
												playIntent, 0);

								if (pending != null) {
									// A bound cache service is called directly; otherwise the same
									// download is sent as a DOWNLOAD command carrying the autoplay
									// PendingIntent.
									if (cacheService != null) {
										cacheService.startDownload(cachedItem.uri,
												false, true, pending);
									} else {
										final Intent downloadIntent = new Intent(
												"com.dralerio.lagureggaebarat.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI",
												cachedItem.uri);
										downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY_INTENT",
												pending);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;

				case 12: { // Download
					AudioItem cachedItem;
					if ((playlist != null) &&
							((cachedItem = playlist.getItem(index)) != null)) {
						if (cachedItem.isDownloadable()) {
							if (!cachedItem.type.isLiveStream()) {
								// Same direct-call or command fallback as above, with autoplay
								// off.
								if (cacheService != null) {
									cacheService.download(cachedItem.uri);
								} else {
									final Intent downloadIntent = new Intent(
											"com.dralerio.lagureggaebarat.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", cachedItem.uri);
									downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				break;

				case 13: { // Cancel pending download
					AudioItem cachedItem;
					// Cancelling works only through a bound cache service; there is no command
					// fallback.
					if ((playlist != null) && (cacheService != null) &&
							((cachedItem = playlist.getItem(index)) != null)) {
						cacheService.cancelDownload(cachedItem.uri);
					}
				}
				break;

				case 14:
				case 15: // Play immediately
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: { // Pause
					boolean status = true;
					// Pause is sent only when the service is playing this playlist and the
					// position is its current track.
					if ((audioService == null) || (playlist == null) || (
							!playlist.isSamePlaylist(audioService.getPlaylist()) ||
									!playlist.isCurrentIndex(index))) {
						status = false;
					}
					if (status) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						i = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(i);
					}
				}
				break;

				case 17: { // Stop
					boolean status = true;
					// Same guard as pause: the stop applies only to the service's current track of
					// this playlist.
					if ((audioService == null) || (playlist == null) || (
							!playlist.isSamePlaylist(audioService.getPlaylist()) ||
									!playlist.isCurrentIndex(index))) {
						status = false;
					}
					if (status) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						i = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(i);
					}
				}
				break;

				case 18: { // Restart
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						// For the track being played, playback seeks to 0 and its cached progress
						// is reset; any other track only gets its cached progress reset, which
						// needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case 19: { // Delete cached file
					AudioItem cachedItem;
					if ((playlist != null) &&
							((cachedItem = playlist.getItem(index)) != null)) {
						// A bound cache service deletes directly; otherwise a DELETE command is
						// sent with the track URI.
						if (cacheService != null) {
							cacheService.deleteCachedFile(cachedItem.uri);
						} else {
							i = new Intent(
									"com.dralerio.lagureggaebarat.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI",
									cachedItem.uri);
							startService(i);
						}
					}
				}
				break;

				default:
					// Unknown groups return the superclass result instead of true.
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields, and only while showingTrackInfo is set and
		// onCreateDialog has inflated trackInfoView.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView trackInfoText;
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoText != null) {
					// An empty or null title shows the track_has_no_title string.
					trackInfoText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// divider and text when its value is non-empty, and hides all three with GONE
				// otherwise so it takes no space.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView;
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the new description has been laid
							// out, restoring the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// With no item to fetch, for example after the state lost it, an error runnable is
			// posted instead of starting a task.
			if (pendingInfoItem == null) {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			} else {
				final AudioItem item = pendingInfoItem;
				// Live streams get their metadata from a DownloadManager task, unless the URL
				// equals lastFailedUrl, which goes straight to title-only info.
				if (item.type.isLiveStream()) {
					if (isNotLastFailed(item.uri)) {
						pendingInfoItem = item;
						DownloadManager.DownloadListener infoCallback =
								new TrackDownloadListener(this, item);
						DownloadManager task =
								new DownloadManager(infoCallback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item,
								DownloadResult.empty());
					}
				} else {
					pendingInfoItem = item;
					TrackInfoCallback infoCallback =
							new TrackInfoReadyCallback(this, item);

					// Asset items are opened from the APK assets, prefixed with the playlist
					// folder when it is non-empty; folder "music" and uri "a.mp3" give
					// "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
						infoTask = assetTask;
						try {
							String asset = item.uri;
							String pathName = (playlist != null) ? playlist.folder : null;
							if ((pathName != null) && !"".equals(pathName)) {
								asset = pathName + "/" + asset;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(asset);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();

							// Clearing both before posting the fallback keeps the dialog's cancel
							// listener and the saved state from seeing a dead task.
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {

								// On an IOException the dialog still closes and shows the
								// title-only info.
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// Every other item type is read by RemoteInfoTask from its URI.
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
		}
	}

	/**
	 * Returns false for a null URL and for the URL stored as lastFailedUrl; any other URL returns
	 * true.
	 */
	private boolean isNotLastFailed(String url) {
		return (url != null) && !url.equals(lastFailedUrl);
	}

	// Shows the track info dialog on the main thread.
	void showTrackInfo(
			final AudioItem item, final DownloadResult info) {
		// The fetch is over, so the task and pending item are dropped before the dialog is
		// switched.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			Runnable showInfo =
					new Runnable() {
						@Override
						public void run() {
							// removeDialog discards the progress dialog entirely, so the next
							// showDialog(3) builds a new one.
							removeDialog(3);
							// A null result or the shared empty result, compared by reference,
							// gives title-only info with a blank shoutcast section.
							if ((info == null) || (info == DownloadResult.empty())) {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							} else {
								String newLine = System.getProperty("line.separator");
								// A non-empty metadata title is appended below the item title
								// after two line separators.
								trackInfoTitle =
										(info.getTitle().length() > 0 ?
												item.title + newLine + newLine +
														info.getTitle() : item.title);
								StringBuilder sb = new StringBuilder();
								// A non-zero online field selects the online status string, then
								// the listener counts and bitrate follow on separate lines.
								sb.append(getString(info.online != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline));
								sb.append(newLine);
								sb.append(getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners));
								sb.append(newLine);
								sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
								sb.append(newLine);
								sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
								sb.append(newLine);
								sb.append(getString(R.string.metadata_bitrate, info.bitrate));
								trackInfoShoutcast = sb.toString();
							}
							// Artist, album and year are cleared, and the scroll offset starts at
							// 0 for the fresh dialog.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNotLastFailed(item.uri);
						}
					};
			handler.post(showInfo);
		}
	}

	private void applyToSound(int requestCode, int pos) {
		// Setting sounds requires permission to write to external storage; ask the user if needed.

		pendingRingtoneType = requestCode;
		// The request code is kept because the permission request uses it and
		// onRequestPermissionsResult maps it back to a sound type.
		pendingTrackIndex = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog comes first; OK requests the
			// permission with the pending type as code, while Cancel or back clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio609783.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With storage permission already held, the group maps directly to a RingtoneManager
			// type and the pending state is cleared.
			switch (requestCode) {
				case 1:
					setRingtoneForItem(pos, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneForItem(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneForItem(pos, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * True only with a bound cache service and a non-empty name whose file exists in the service's
	 * cache directory.
	 */
	private boolean isCachedFileAvailable(String name) {
		return (cacheService != null) && (name != null) && (name.length() > 0)
				&& new File(cacheService.getCacheDirectory(), name).exists();
	}

	/**
	 * When the service holds another instance of the same playlist, its current track is carried
	 * over to newPlaylist before newPlaylist replaces it; a service holding a different playlist
	 * keeps it untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service index no longer points at its current item, the item is
					// searched in newPlaylist by identity and then by URI; for example index 4 now
					// holding another track, with the current item found at 2, selects 2.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, even when the
				// instance already matches.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Runs on a background thread and reconciles cache records with files on disk and with the
	 * service's playback state; it returns whether anything changed so onPostExecute can redraw
	 * the rows. owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio609783 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if ((owner.playlist != null) && (owner.cacheService != null)) {
				// The storage and download flags are read once per run and apply to every item.
				boolean cachingAllowed = NetworkState.isStorageAvailable();
				boolean downloadsAllowed = NetworkState.isDownloadAllowed();

				CacheItem.Status status;
				if (owner.audioService != null) {
					boolean isPlaying = owner.playlist.isSamePlaylist(
							owner.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used so no row
					// matches as playing.
					AudioItem currentData = (isPlaying ? owner.audioService.getCurrentItem() :
							AudioItem.empty());
					final int playlistItemCount = owner.playlist.size();
					// The loop checks isCancelled on each item, so cancelling the task in onStop
					// ends it early.
					for (int i = 0; (i < playlistItemCount) && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							boolean itemPlaying = item.matches(currentData);
							if (owner.cacheService.hasItem(id)) {
								CacheItem cacheItem = owner.cacheService.getItem(id);

								// Clear cache flags whose files are missing.

								if (cacheItem.cached) {
									// A cached flag is cleared when caching is unavailable or its
									// file is gone.
									if (!(cachingAllowed && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.cacheService.setCached(id, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A DOWNLOADED record without the cached flag is flagged when
									// its file exists, and reset to NONE otherwise.
									if (cachingAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setCached(id, true);
									} else {
										owner.cacheService.setStatus(id,
												CacheItem.Status.NONE);
									}
									changed = true;
								}

								// Start queued downloads if downloading is allowed, and stop any
								// non-playing items that are set to one of the playing states.

								status = cacheItem.status;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (downloadsAllowed && (status == CacheItem.Status.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											owner.cacheService.download(item.uri);
										}
									}
								} else if ((status == CacheItem.Status.PLAYING) ||
										(status == CacheItem.Status.STREAMING)) {
									// A PLAYING or STREAMING status on a row the service is not
									// playing becomes STOPPED.
									if (!isPlaying || !itemPlaying) {
										owner.cacheService.setStatus(id,
												CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// Update the status of the current audio item.

							if (isPlaying && itemPlaying) {
								// The current row mirrors the service: STREAMING or PLAYING while
								// playing, PAUSED while paused; other states skip the row without
								// marking a change.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(id,
												CacheItem.Status.STREAMING);
									} else {
										owner.cacheService.setStatus(id,
												CacheItem.Status.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.cacheService.setStatus(id,
											CacheItem.Status.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the file reconciliation runs.
					final int playlistItemCount = owner.playlist.size();
					for (int i = 0; (i < playlistItemCount) && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							if (owner.cacheService.hasItem(id)) {
								CacheItem cacheItem = owner.cacheService.getItem(id);
								if (cacheItem.cached) {
									if (cachingAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									owner.cacheService.setCached(id, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cachingAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setCached(id, true);
									} else {
										owner.cacheService.setStatus(id,
												CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object o) {
			boolean changed = (Boolean) o;
			// A cancelled run leaves the list untouched.
			if (!isCancelled()) {
				if ((changed) && (owner.recyclerView != null)) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dralerio.lagureggaebarat.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist p;
				// Computed before playlist is replaced, so it compares against the old playlist:
				// true when the service has no playlist or is playing the same one.
				boolean servicePlaylistMatches =
						(audioService != null) && ((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap, so the incoming playlist takes the stored
				// preferences rather than whatever it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through its static current-playlist holder;
				// null leaves the screen unchanged.
				if ((p = Audio609783_PlaylistManager.getCurrentPlaylist()) != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the current modes, is saved back through
					// the manager.
					savePlaylist();
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					// A service paused on this playlist restarts the blink on the time view.
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except no save here, since the expand command asked the
				// manager to save afterwards, and the refresh animation is stopped.
				Playlist p;
				boolean servicePlaylistMatches =
						(audioService != null) && ((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if ((p = Audio609783_PlaylistManager.getCurrentPlaylist()) != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws on a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only an expand failure has a visible effect here: the refresh animation
						// stops.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void savePlaylist() {
		// Ask the PlaylistManager to save the playlist.
		Intent i = new Intent("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.action.SAVE",
				null, this, Audio609783_PlaylistManager.class);
		// The intent carries only the file name; the playlist itself goes through the manager's
		// static holder, set before the command starts.
		i.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609783_playlist.json");
		Audio609783_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void expandPlaylist() {
		// Ask the PlaylistManager to expand the playlist.
		Intent i = new Intent("com.dralerio.lagureggaebarat.Audio609783.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio609783_PlaylistManager.class);
		// A playlist with the fixed id, owner class and current modes, but with no tracks added,
		// is registered so the manager can fill it from the resource arrays named in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio609783/playlist_3";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio609783_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609783_track_files);
		i.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609783_track_titles);
		i.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio609783_track_descriptions);
		i.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio609783_track_types);
		i.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609783_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save.
		i.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}

	private void showToast(String s) {
		if ((s != null) && (s.length() > 0)) {
			// One Toast is reused, so quick successive messages replace its text instead of
			// queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Example: title "Song", album "Best", artist "Band", year "1999" gives "Song (Best, Band,
	 * 1999)"; a remote item then gets a space and its URI; with no title the URI alone is used;
	 * the result is always wrapped in listening_to.
	 */
	private String getTrackDescription(AudioItem item) {
		String result = "";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbumInfo =
						(album != null) && (album.length() > 0);
				boolean hasArtistInfo =
						(artist != null) && (artist.length() > 0);
				boolean hasYearInfo =
						(year != null) && (year.length() > 0);
				if (hasAlbumInfo || hasArtistInfo || hasYearInfo) {
					result = item.title + " (";
					if (hasAlbumInfo) {
						result += album;
						if (hasArtistInfo) {
							result += ", " + artist;
						}
						if (hasYearInfo) {
							result += ", " + year;
						}
					} else if (hasArtistInfo) {
						result += artist;
						if (hasYearInfo) {
							result += ", " + year;
						}
					} else if (hasYearInfo) {
						result += year;
					}
					result += ")";
				} else {
					result = item.title;
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				result = item.uri;
			}
		}
		result = getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles; Cancel or back clears the pending request.
	 */
	private void promptWriteSettings(int requestCode, int pos) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean status;
		// Before Android M, apps do not need user approval to write system settings, so access is
		// reported as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			status = Settings.System.canWrite(this);
		} else {
			status = true;
		}
		return status;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a phone radio for ringtones; the item, folder and type then go to SetRingtoneService.
	 */
	private void setRingtoneForItem(int pos, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(pos) ? playlist.getItem(pos) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							final Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; anything else throws.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		String typeString;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeString;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means no phone
		// radio.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Much of the screen keys off this check: controls, seek, receivers and blinking react to the
	 * service only when it holds the same playlist as this activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio609783_activity_title);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the title survives in the saved
		// state.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void stopBlinking() {
		// Leaves the time view visible so it is not stuck hidden in the middle of a blink.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reschedules itself every second on the seek bar while the service plays; it stops once
	 * playback stops or seekBar is cleared in onStop, and a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position = 0;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying;

		// A true playing flag shows pause only when the service is on this playlist; play and
		// pause are never both visible.
		if (playing) {
			isPlaying = isPlayingCurrentPlaylist();
		} else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean remove = false;
			// With no service, or one playing another playlist, the controls are reset to the
			// no-track state.
			if ((audioService == null) || !isPlayingCurrentPlaylist()) {
				remove = true;
			}
			if (remove) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				int duration;
				if (audioService.hasMedia()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when no title or the no_track
					// placeholder is shown, so an error message already displayed stays.
					if ((titleView == null) ||
							(statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					duration = audioService.getDuration();
					time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(time);

					// Starts the once-per-second progress updates while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is attached again on each call; user drags seek the service only
				// when it plays this playlist, but the time label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// Before the menu exists the request is only recorded, and onCreateOptionsMenu performs it
		// later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void applyThemeColors(int color) {
		// -1 derives audioColor from the toolbar theme's icon color; the accent defaults to
		// audioColor and is replaced by the theme's secondary icon color when a theme is set.
		if (color == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				audioColor =
						ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			audioColor = color;
		}
		accentColor = audioColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor =
					ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemedContext(this, theme), audioColor);
		}
		ImageView imageView;
		// Transport buttons and time texts take audioColor, while the shuffle and repeat
		// indicators take the accent color.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(audioColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(audioColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(audioColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(audioColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(audioColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(audioColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(audioColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int iconColor) {
		// A color of -1 leaves the controls background alone; iconColor is passed on and may
		// itself be -1, which makes applyThemeColors use the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls;
			musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

			// Dialog 3 is an indeterminate progress dialog; cancelling it stops the running info
			// task and discards the dialog.
			case 3: {
				ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
				dialog = getTrackInfoDialog;
				getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				getTrackInfoDialog.setIndeterminate(true);
				getTrackInfoDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Without a running task, cancelling only closes the dialog.
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingInfoItem = null;
									removeDialog(3);
								}
							}
						});
			}
			break;

			case 2: {
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference that is read once here.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The current cache file is set before this screen's own cache file is merged into it.
			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.mergeCache("Audio609783_cache.dat");

			// A new sync task runs on every connection; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio609783.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The controls are refreshed first so they reflect the service's state before the
			// playlists are reconciled.
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				{
					Playlist p = audioService.getPlaylist();
					// A service with no or an empty playlist receives this one; one holding the
					// same playlist is adopted instead, so the list shows the service's current
					// index and state.
					if ((p == null) || (p.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.isSamePlaylist(
								p)) {
							playlist = p;
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(p);
							}
						}
					}
				}

				// A requested autoplay track wins over the generic pending autoplay, and both are
				// cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dralerio.lagureggaebarat.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.STATE");
				intent.getIntExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; valueOf throws on a missing or unknown name.
				AudioService.State state = AudioService.State.valueOf(name);
				switch (state) {
					// Preparing shows the new title and the pause button and resets the position
					// to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Stopped resets position and buttons and blanks the title unless it is
					// already the placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows the play button and starts the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so per-row playback status stays
				// current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dralerio.lagureggaebarat.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the seek bar only when it exists, that is between
					// refreshPlaybackUi and onStop.
					int newPos = intent.getIntExtra("com.dralerio.lagureggaebarat.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					setCurrentTime(TimeFormatter.format(newPos));
				}
			} else if ("com.dralerio.lagureggaebarat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder; while stopped, real text is blanked unless
				// the placeholder is already shown.
				if ((msg == null) || (msg.length() == 0)) {
					msg = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getState() == AudioService.State.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							msg = "";
						}
					}
				}
				setTrackTitle(msg);
			} else if ("com.dralerio.lagureggaebarat.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dralerio.lagureggaebarat.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.ERROR_MESSAGE");

				// A service error message replaces the track title.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}

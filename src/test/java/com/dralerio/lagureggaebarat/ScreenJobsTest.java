/*
 * Runs every test once per name in screens(), each with a fresh ScreenHost and the named screen
 * started by class name from this package. setUp reads the screen's <screen>_track_<name> resource
 * arrays and derives the STREAM row and the playlist entry's path from them. The tests drive the
 * screen through helpers that click, pick options or context menu items and then settle the host,
 * then check shown text, icons, tints, toasts, dialogs, started intents, per-path request counts
 * and the services' state. tearDown takes the activity down before closing the host, which stops
 * the server and destroys the services.
 */
package com.dralerio.lagureggaebarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The eight jobs of each screen and the cache check on a return to it, driven as the program
// joins it: rows, buttons, menu items, context menu items (groups 1-4 and 6, the row's position
// as item id) and dialogs, under the shared host part. A screen joins by adding its name to
// screens().
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = {ScreenHost.Binding.class, ScreenHost.Dialogs.class})
public class ScreenJobsTest {

    // name "{0}" labels each run with its screen name, such as Audio609716.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio609716"},
                {"Audio609717"},
                {"Audio609718"},
                {"Audio609783"},
        });
    }

    private final String screen;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private int stream;  //the STREAM entry's row (nothing before it expands)
    private String m3u;  //the path of the URL_PLAYLIST entry

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    // host is created first because array reads resources through host.app.
    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        files = array("files");
        titles = array("titles");
        descriptions = array("descriptions");
        // indexOf gives -1 if the screen has no STREAM entry, which the tests that use stream do
        // not allow.
        stream = Arrays.asList(array("types")).indexOf("STREAM");
        m3u = Uri.parse(files[Arrays.asList(array("types")).indexOf("URL_PLAYLIST")]).getPath();
        open();
    }

    @After
    public void tearDown() {
        // The screen is paused, stopped and destroyed before the host closes, so it is gone before
        // its services are destroyed.
        controller.pause().stop().destroy();
        host.close();
    }

    // For screen Audio609716 and name "files" this looks up the array Audio609716_track_files.
    private String[] array(String name) {
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(screen + "_track_" + name, "array", host.app.getPackageName()));
    }

    private void open() throws Exception {
        // For Audio609716 this starts com.dralerio.lagureggaebarat.Audio609716; host.start also
        // settles what the start set going.
        controller = host.start(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class));
        activity = controller.get();
    }

    // Same host, so saved files and the server's hit counts carry over into the new screen.
    private void reopen() throws Exception {
        controller.pause().stop().destroy();
        open();
    }

    // Counts only the rows the RecyclerView has laid out as children, in their on-screen order.
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return rows;
    }

    // findViewHolderForAdapterPosition gives null for a row that is not laid out, so position must
    // be on screen.
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) throws Exception {
        // performClick returns true only if a click listener handled it, so a view with no
        // listener fails here.
        assertTrue(view.performClick());
        host.settle();
    }

    private void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    // Builds the row's context menu afresh and picks the item of the given group whose id is the
    // row's position, dispatched as the system would with FEATURE_CONTEXT_MENU.
    private void contextMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group && item.getItemId() == position) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                host.settle();
                return;
            }
        }
        fail("no context menu item of group " + group);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Joins each view's text with '|' and puts '-' for one not visible; title "T" and a hidden
    // artist give "T|-|".
    private static String shownTexts(Dialog dialog, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            TextView view = dialog.findViewById(id);
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return texts.toString();
    }

    // The drawable resource the ImageView's current image was created from, used to tell the
    // repeat icons apart.
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // Being tinted like the play button stands for the on state of an indicator.
    private boolean tintedLikePlay(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter().equals(((ImageView) activity.findViewById(R.id.play)).getColorFilter());
    }

    // Depth-first search for any shown indeterminate ProgressBar under view.
    private static boolean spinnerShown(View view) {
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown())
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    private String sharedText() {
        // Takes the next activity the screen started, which must be a send intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensTheExpandedPlaylistSavedAndLoadsItOnTheNextStart() throws Exception {
        // Every title but the last one, then the two web tracks the server's M3U lists, so the
        // last entry must be the URL_PLAYLIST one.
        List<String> expected = new ArrayList<String>(Arrays.asList(titles).subList(0, titles.length - 1));
        expected.addAll(Arrays.asList("Web Track 1", "Web Track 2"));
        assertEquals(expected, rows());
        // The M3U was fetched once and the expanded list was written to <screen>_playlist.json.
        assertEquals(1, host.hits(m3u));
        assertTrue(new File(activity.getFilesDir(), screen + "_playlist.json").exists());

        reopen();
        assertEquals(expected, rows());
        // After reopening, the same rows come back with the hit count still 1, so they were loaded
        // from the file, not fetched again.
        assertEquals(1, host.hits(m3u));
    }

    @Test
    public void playsATappedRowAndFollowsPausePlayNextPrevSeekAndStop() throws Exception {
        AudioService service = host.services.get(AudioService.class);
        click(row(0));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // DURATION of 200000 ms is 200 s, shown as 3:20.
        assertEquals(titles[0] + " 0:00 3:20", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
        assertEquals(ScreenHost.DURATION, seekBar.getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        // A user drag to 60000 ms goes through the seek bar's own listener; 60000 ms shows as
        // 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals("1:00 60000", text(R.id.time_current) + " " + seekBar.getProgress());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Resuming after the pause must not go back before the 60000 ms seek.
        assertTrue(service.getCurrentPosition() >= 60000);
        assertTrue(shown(R.id.pause));

        // next shows the second title on screen; prev is checked on the service's current item.
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        menu(R.id.stop);
        // stop puts the service in Stopped, shows play again and resets the shown time to 0:00.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleFromIndicatorsAndMenuAndAreKept() throws Exception {
        assertFalse(tintedLikePlay(R.id.indicator_shuffle));
        // A tap on the shuffle indicator turns shuffle on, with a toast, and the options menu
        // turns it back off.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(tintedLikePlay(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertFalse(tintedLikePlay(R.id.indicator_shuffle));

        // Repeat taps cycle off, one track, all tracks, off, each with its toast and the matching
        // icon and tint.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(icon(R.id.indicator_repeat) == R.drawable.ic_repeat_one_black_24dp && tintedLikePlay(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(icon(R.id.indicator_repeat) == R.drawable.ic_repeat_black_24dp && tintedLikePlay(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertFalse(tintedLikePlay(R.id.indicator_repeat));

        // Modes chosen from the menu must reach the service and still show after the screen is
        // recreated.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.services.get(AudioService.class).getRepeatMode());
        reopen();
        assertTrue(tintedLikePlay(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
        // Tags are registered under the name the media shadows give this asset's descriptor, built
        // from its start offset the same way ScreenHost does.
        AssetFileDescriptor fd = host.app.getAssets().openFd(files[0]);
        String asset = ScreenHost.assetSource(fd.getStartOffset());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};

        contextMenu(0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For the asset the three tags show and the status field is hidden.
        assertEquals(titles[0] + "|Artist|Album|1999|-|" + descriptions[0] + "|", shownTexts(dialog, ids));
        click(dialog.findViewById(android.R.id.button1));

        contextMenu(stream, 6);
        dialog = ShadowDialog.getLatestDialog();
        // The status page body 12,1,30,100,9,128,Live Song is expected shown as current listeners
        // 12 and 9, peak 30, maximum 100 and bitrate 128.
        String lines = activity.getString(R.string.metadata_status_online) + "\n"
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + "\n"
                + activity.getString(R.string.metadata_peak_listeners, 30) + "\n"
                + activity.getString(R.string.metadata_max_listeners, 100) + "\n"
                + activity.getString(R.string.metadata_bitrate, 128);
        // The stream's title line ends with a blank line and the live song name, and artist, album
        // and year stay hidden.
        assertEquals(titles[stream] + "\n\nLive Song|-|-|-|" + lines + "|" + descriptions[stream] + "|", shownTexts(dialog, ids));
        click(dialog.findViewById(android.R.id.button1));

        host.statusPageFails = true;
        for (int i = 0; i < 2; i++) {  //a page that failed is not asked for again
            contextMenu(stream, 6);
            assertEquals(titles[stream] + "|-|-|-|-|" + descriptions[stream] + "|", shownTexts(ShadowDialog.getLatestDialog(), ids));
            click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        }
        // One request succeeded earlier and one failed, so 1 + 1 = 2 shows the second failing look
        // did not ask again.
        assertEquals(2, host.hits(Uri.parse(files[stream]).getPath() + "/7.html"));
    }

    @Test
    public void anAssetsPendingTrackInfoIsShownWhenTheScreenIsRecreatedWhileItsPlaylistLoads() throws Exception {
        List<Runnable> running = new ArrayList<Runnable>();  //the tag fetch is still running
        // Queued tasks are held in running instead of being run, so the tag fetch stays pending
        // across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        contextMenu(0, 6);
        // Later tasks run at once again, so the recreated screen's own loading completes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        activity = controller.get();
        // The held fetch finishes only after the recreate, and its dialog must still show on the
        // new screen.
        running.forEach(Runnable::run);
        host.settle();
        assertEquals(titles[0] + "|", shownTexts(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundsAfterThePromptsAndRefusesAStream() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings refused, the ringtone item must first show the prompt.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, 1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt must open the system write-settings screen for this package.
        click(prompt.findViewById(android.R.id.button1));
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once allowed, the settings result leads to the storage permission request, which is then
        // granted and answered.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();

        // Notification sound from row 1 and alarm sound from row 0; the ringtone from row 0 was
        // set once the prompts were answered.
        contextMenu(1, 2);
        contextMenu(0, 3);
        String[][] set = {{files[0], Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {files[1], Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {files[0], Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            Cursor row = activity.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.RELATIVE_PATH, set[i][2]}, null, null, null);
            assertTrue(row.moveToFirst());
            // Each default sound's entry must carry the asset's file name, the matching directory
            // with slashes removed, and its type flag set to 1.
            assertEquals(set[i][0] + " " + set[i][1] + " 1", row.getString(0) + " " + row.getString(1).replace("/", "") + " " + row.getInt(2));
            row.close();
            InputStream copy = activity.getContentResolver().openInputStream(sound);
            // The stored copy must be the same size as the asset it was copied from.
            assertEquals(activity.getAssets().open(set[i][0]).available(), copy.available());
            copy.close();
        }

        // A stream cannot become a sound, and the refusal names the notification sound.
        contextMenu(stream, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReturnToTheScreenBringsTheCacheInLineWithItsTracks() throws Exception {
        AudioCacheService cache = host.services.get(AudioCacheService.class);
        String gone = "http://localhost:8089/web1.wav", queued = "http://localhost:8089/web2.wav";
        // gone is marked DOWNLOADED with no file ever written, and queued is marked QUEUED.
        cache.setStatus(gone, CacheItem.Status.DOWNLOADED);
        cache.setStatus(queued, CacheItem.Status.QUEUED);
        controller.pause().stop();
        // Leaving and returning to the screen, then settling, runs the cache check.
        controller.restart().resume();
        host.settle();
        assertEquals(CacheItem.Status.NONE, cache.getItem(gone).status);
        // gone is expected back at NONE and queued is expected downloaded to a non-empty file; the
        // server sends 2044 bytes for a .wav path.
        assertTrue(cache.isCached(queued) && new File(cache.getPath(queued)).length() > 0);
    }

    @Test
    public void sharesTheNowPlayingTextAndATracksText() throws Exception {
        click(row(0));
        menu(R.id.share);
        // The share menu sends the playing track's title; a stream's row shares its title followed
        // by its URL.
        assertEquals(activity.getString(R.string.listening_to, titles[0]), sharedText());
        contextMenu(stream, 4);
        assertEquals(activity.getString(R.string.listening_to, titles[stream] + " " + files[stream]), sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerShowing() throws Exception {
        List<String> rows = rows();
        assertFalse(spinnerShown(activity.getWindow().getDecorView()));
        // clickMenuItem is called directly rather than through menu so that nothing is settled and
        // the spinner can be seen while the refresh is still pending.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(spinnerShown(activity.getWindow().getDecorView()));
        host.settle();
        assertFalse(spinnerShown(activity.getWindow().getDecorView()));
        // Settling ends the refresh, which fetched the M3U a second time and produced the same
        // rows.
        assertEquals(2, host.hits(m3u));
        assertEquals(rows, rows());
    }

    @Test
    public void goToCurrentTrackTellsItsMessage() throws Exception {
        // Nothing has been played yet, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}

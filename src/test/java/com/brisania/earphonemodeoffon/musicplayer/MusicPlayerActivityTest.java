/*
 * Robolectric tests for the music player screen: the song list from the file scan or a MediaStore
 * provider, ad rows, playback through the bound MusicService, seek bar updates, multi-select
 * delete, the equalizer, store links, permission denial and audio routing. setUp grants the needed
 * permissions, gives every shadow media player a fixed duration and binds the activity to the one
 * service instance the tests inspect. Songs are real files of a chosen size under the shadow
 * external storage, with metadata registered for their paths. Store serves fake MediaStore rows
 * from the shared ROWS list. Most helpers click and then advance the main looper, so posted UI and
 * playback work runs.
 */
package com.brisania.earphonemodeoffon.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisania.earphonemodeoffon.NoStoreApp;
import com.brisania.earphonemodeoffon.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.music.Song;
import app.music.SongAdapter;
import app.music.SongLibraryViewModel;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {
    /**
     * Static so that Store instances read the same rows the test adds; cleared in setUp so rows
     * from one test never reach the next.
     */
    static final List<Object[]> ROWS = new ArrayList<>();
    private static final String[] PERMS = MusicPlayerActivity.PermissionConstants.Companion.getPERMISSIONS();
    private Application app;
    private MusicService service;
    private ActivityController<MusicPlayerActivity> ctl;

    public static class Store extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Only queries on an external-volume uri get rows. Each row must hold one value per
         * requested column, in the order asked, or addRow throws.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            if (!u.toString().contains("external")) return null;
            MatrixCursor c = new MatrixCursor(p);
            for (Object[] r : ROWS) c.addRow(r);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        ROWS.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMS);
        // Every player reports a 90000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        service = Robolectric.setupService(MusicService.class);
        // Makes the activity's bindService receive this same service's binder, so
        // service.getController() sees the player the activity drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
    }

    /**
     * Creates an empty file of size bytes, with parent folders for names like "sub/deep.mp3", and
     * registers metadata for its path. The artist shown later is "By " plus the name as given; a
     * null year skips the last entry.
     */
    private static File song(String name, int size, String year) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        String p = f.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(p, 2, "By " + name);
        ShadowMediaMetadataRetriever.addMetadata(p, 9, "60000");
        ShadowMediaMetadataRetriever.addMetadata(p, 0, "3/12");
        if (year != null) ShadowMediaMetadataRetriever.addMetadata(p, 8, year);
        return f;
    }

    /**
     * Advances the main looper clock by ms and runs everything that falls due, unlike a plain
     * idle.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * 5 s of looper time lets the list finish loading before the tests read rows.
     */
    private MusicPlayerActivity start() {
        ctl = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
        idle(5000);
        return ctl.get();
    }

    /**
     * Three 1000-byte songs, with the first row tapped so that it plays.
     */
    private MusicPlayerActivity playing() throws Exception {
        for (String n : new String[]{"a.mp3", "b.mp3", "c.mp3"}) song(n, 1000, "2020");
        MusicPlayerActivity a = start();
        tap(a, 0, false);
        return a;
    }

    /**
     * Works only for rows the RecyclerView has laid out; a position that isn't shown gives null
     * and throws.
     */
    private static View row(MusicPlayerActivity a, int i) {
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The click goes to the row's inner mainConstraint view, not to the item root.
     */
    private static void tap(MusicPlayerActivity a, int i, boolean longPress) {
        View row = row(a, i).findViewById(R.id.mainConstraint);
        if (longPress) row.performLongClick(); else row.performClick();
        idle(500);
    }

    private static void click(MusicPlayerActivity a, int id) {
        a.findViewById(id).performClick();
        idle(500);
    }

    /**
     * Identifies the play/pause image by the resource id its drawable was made from.
     */
    private static int icon(MusicPlayerActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.buttonPlayPause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheMp3FilesTheScanKeeps() throws Exception {
        // Only two of the seven files survive. 500 bytes is kept and 499 is dropped. The
        // capitalised ".MP3", the files with no year or a non-numeric year, and the .txt are all
        // dropped. Titles are file names without ".mp3", including the file in a subfolder.
        song("keep.mp3", 1000, "2020");
        song("sub/deep.mp3", 500, "2021");
        song("tiny.mp3", 499, "2020");
        song("UPPER.MP3", 1000, "2020");
        song("noyear.mp3", 1000, null);
        song("badyear.mp3", 1000, "soon");
        song("notes.txt", 1000, "2020");
        MusicPlayerActivity a = start();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) shown.add(text(row(a, i), R.id.textViewSongTitle) + "|" + text(row(a, i), R.id.textViewArtistName));
        assertTrue(shown.toString(), shown.contains("keep|By keep.mp3") && shown.contains("deep|By sub/deep.mp3"));
        // The progress bar is hidden once loading finishes.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.list_load_progressbar).getVisibility());
        ((SongAdapter) rv.getAdapter()).setSongs(List.of(new Song("nopath", 0, 0, 0, null, "al", 0, "ar")));
        // A Song with a null path must still bind, falling back to the default green icon.
        idle(500);
        assertEquals("nopath", text(row(a, 0), R.id.textViewSongTitle));
        assertEquals(R.mipmap.music_icon_green, shadowOf(((ImageView) row(a, 0).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mediaStoreRowsUnder30sOrOggAreDroppedAndFilesNotScanned() throws Exception {
        // Registering the provider under "media" serves Store's rows. The file.mp3 on disk must
        // not appear, so when rows are present the files aren't scanned. 30000 ms is kept, 29999
        // ms is dropped, and a .ogg path is dropped whatever its length.
        ShadowContentResolver.registerProviderInternal("media", new Store());
        ROWS.add(new Object[]{"long", 1, 2020, 30000, "/m/long.mp3", "al", 1, "ar"});
        ROWS.add(new Object[]{"short", 1, 2020, 29999, "/m/short.mp3", "al", 1, "ar"});
        ROWS.add(new Object[]{"ogg", 1, 2020, 60000, "/m/x.ogg", "al", 1, "ar"});
        song("file.mp3", 1000, "2020");
        // Read straight from the view model, so the value must already be set when getSongs
        // returns.
        List<Song> songs = new SongLibraryViewModel(app).getSongs().getValue();
        assertEquals(1, songs.size());
        assertEquals("long", songs.get(0).getTitle());
    }

    @Test
    public void adMarkersEveryEightSongsFromThirdOnSmallScreensWhenEnabled() {
        ShadowContentResolver.registerProviderInternal("media", new Store());
        for (int i = 0; i < 20; i++) ROWS.add(new Object[]{"s" + i, 1, 2020, 60000, "/m/s" + i + ".mp3", "al", 1, "ar"});
        // Each case is the ads preference, the screen qualifiers and the expected count: ads off
        // gives 20, ads on at 1000x1600 dp gives 20, ads on at 320x470 dp gives 23. Qualifiers set
        // in one case stay for the next, and the first case keeps the defaults.
        Object[][] cases = {{false, "", 20}, {true, "w1000dp-h1600dp-mdpi", 20}, {true, "w320dp-h470dp-mdpi", 23}};
        for (Object[] c : cases) {
            app.getSharedPreferences("native_ad", 0).edit().putBoolean("native_ad", (Boolean) c[0]).commit();
            if (!((String) c[1]).isEmpty()) RuntimeEnvironment.setQualifiers((String) c[1]);
            RecyclerView.Adapter<?> ad = ((RecyclerView) start().findViewById(R.id.recyclerView)).getAdapter();
            assertEquals(c[2], ad.getItemCount());
            for (int i = 0; i < ad.getItemCount(); i++) {
                // With 20 songs the markers sit at 3, 12 and 21. That is three songs, a marker,
                // eight songs, a marker, eight songs, a marker and the last song: 3 + 8 + 8 + 1 =
                // 20 songs plus 3 markers.
                boolean marker = ad.getItemCount() == 23 && (i == 3 || i == 12 || i == 21);
                assertEquals(marker ? R.layout.track_item_ad : R.layout.track_item, ad.getItemViewType(i));
            }
        }
    }

    @Test
    public void tappingASongPlaysItWithCoverIconAndNotification() throws Exception {
        MusicPlayerActivity a = playing();
        String title = text(row(a, 0), R.id.textViewSongTitle);
        // The now-playing title in the control area matches the tapped row.
        assertEquals(title, text(a.getWindow().getDecorView(), R.id.songTitle));
        // The expected maximum is 60000, not the player's 90000.
        assertEquals(60000, ((SeekBar) a.findViewById(R.id.seekBar)).getMax());
        assertTrue(service.getController().isPlaying());
        // The activity also starts the service, not only binds it.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.mipmap.pause_button, icon(a));
        assertEquals(R.mipmap.music_icon_green, shadowOf(((ImageView) a.findViewById(R.id.imageViewControl)).getDrawable()).getCreatedFromResId());
        // Playing moves the service to the foreground with a notification titled after the song.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(title, shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void pauseButtonPausesThenWithNothingPlayingShowsNewAppDialog() throws Exception {
        MusicPlayerActivity a = playing();
        // The first press pauses and swaps in the play icon, with no dialog. Pressing again with
        // nothing playing is expected to show an AlertDialog.
        click(a, R.id.buttonPlayPause);
        assertEquals(1, service.getController().getState());
        assertEquals(R.mipmap.play_button, icon(a));
        // getLatestDialog may return null, and instanceof is then false, so this also passes when
        // no dialog was ever shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        click(a, R.id.buttonPlayPause);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof androidx.appcompat.app.AlertDialog && d.isShowing());
    }

    @Test
    public void nextAndPreviousChangeTheSongOnlyWhilePlaying() throws Exception {
        MusicPlayerActivity a = playing();
        View top = a.getWindow().getDecorView();
        click(a, R.id.buttonNext);
        assertEquals(text(row(a, 1), R.id.textViewSongTitle), text(top, R.id.songTitle));
        click(a, R.id.buttonPrevious);
        assertEquals(text(row(a, 0), R.id.textViewSongTitle), text(top, R.id.songTitle));
        // Once playback is paused, next leaves the current title as it is.
        click(a, R.id.buttonPlayPause);
        click(a, R.id.buttonNext);
        assertEquals(text(row(a, 0), R.id.textViewSongTitle), text(top, R.id.songTitle));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() throws Exception {
        MusicPlayerActivity a = playing();
        SeekBar bar = a.findViewById(R.id.seekBar);
        // 2 s of looper time is expected to move progress to at least 1500 ms into the song.
        idle(2000);
        assertTrue(bar.getProgress() >= 1500);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Calls the listener directly, as a user drag would. While tracking, timed updates must
        // leave the bar alone; after release, the player seeks to 30000 and progress continues
        // from there.
        l.onStartTrackingTouch(bar);
        l.onProgressChanged(bar, 30000, true);
        int before = bar.getProgress();
        idle(1000);
        assertEquals(before, bar.getProgress());
        l.onStopTrackingTouch(bar);
        idle(1000);
        assertTrue(bar.getProgress() >= 30000);
    }

    @Test
    public void deletesTwoSelectedSongs() throws Exception {
        File[] files = {song("a.mp3", 1000, "2020"), song("b.mp3", 1000, "2020"), song("c.mp3", 1000, "2020")};
        MusicPlayerActivity a = start();
        // The contextual action bar shown in selection mode.
        ActionBarContextView bar = a.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_context_bar);
        tap(a, 0, true);
        assertEquals("Delete 1 Songs", bar.getTitle().toString());
        // A plain tap on the only selected row deselects it and closes the mode.
        tap(a, 0, false);
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        // A long press starts selection again, then a plain tap adds a second row.
        tap(a, 0, true);
        tap(a, 1, false);
        assertEquals("Delete 2 Songs", bar.getTitle().toString());
        // Titles are read before deleting, since the rows rebind afterwards. Each title is a file
        // name without ".mp3", which the loop below maps back to the files.
        List<String> gone = List.of(text(row(a, 0), R.id.textViewSongTitle), text(row(a, 1), R.id.textViewSongTitle));
        bar.findViewById(R.id.action_delete).performClick();
        idle(500);
        assertEquals("Deleted 2 Songs", ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Exactly the two selected files are gone from disk, and the third remains.
        for (File f : files) {
            boolean del = gone.contains(f.getName().replace(".mp3", ""));
            assertEquals(del, !f.exists());
        }
    }

    @Test
    public void equalizerOpensEffectPanelForPlayersSession() throws Exception {
        MusicPlayerActivity a = playing();
        shadowOf(a).clickMenuItem(R.id.action_equalizer);
        // The effect panel is started for a result, carrying the player's audio session id.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL", i.getAction());
        assertEquals(service.getController().getMediaPlayer().getAudioSessionId(), i.getIntExtra("android.media.extra.AUDIO_SESSION", -1));
        // With activity checking on, nothing resolves the effect-panel action, and the test
        // expects no launch at all rather than a crash.
        shadowOf(app).checkActivities(true);
        shadowOf(a).clickMenuItem(R.id.action_equalizer);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void downloadOpensStoreOrWebThenBackLeavesAndDestroyCleansUp() throws Exception {
        MusicPlayerActivity a = playing();
        SeekBar bar = a.findViewById(R.id.seekBar);
        String web = "https://play.google.com/store/apps/details?id=com.example.musicplayer";
        click(a, R.id.download);
        // With checking off, the market: link starts even though nothing handles it.
        assertEquals("market://details?id=com.example.musicplayer", shadowOf(a).getNextStartedActivity().getDataString());
        // From here on, market: throws and the https store page opens instead.
        NoStoreApp.install(app);
        click(a, R.id.download);
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
        click(a, R.id.back_button);
        assertTrue(a.isFinishing());
        // After destroy, the service keeps playing but the bar no longer updates, and the new-app
        // broadcast must not show another dialog.
        ctl.pause().stop().destroy();
        int progress = bar.getProgress();
        idle(1000);
        assertTrue(service.getController().isPlaying());
        assertEquals(progress, bar.getProgress());
        Dialog last = ShadowDialog.getLatestDialog();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("NEW_APP_DIALOG_SHOW_BROADCAST"));
        idle(500);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deniedPermissionToastsAndCloses() {
        // Only the audio permission is denied, yet the activity requests the full list with code
        // 1122.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MusicPlayerActivity a = start();
        assertEquals(1122, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // A new int array holds 0, which is PERMISSION_GRANTED, so only the audio entry reports a
        // denial.
        int[] results = new int[PERMS.length];
        results[List.of(PERMS).indexOf(Manifest.permission.READ_MEDIA_AUDIO)] = PackageManager.PERMISSION_DENIED;
        // The result is delivered by a direct call, not through a faked system dialog.
        a.onRequestPermissionsResult(1122, PERMS, results);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void audioRouteFollowsActivePreference() {
        AudioManager am = app.getSystemService(AudioManager.class);
        // Each pair is a preference value and the expected route: "earphone" gives wired and
        // "bluetooth" gives SCO. Anything else gives speaker, including "Earphone" with a capital
        // and the empty string.
        String[][] cases = {{"earphone", "wired"}, {"bluetooth", "sco"}, {"Earphone", "speaker"}, {"", "speaker"}};
        for (String[] c : cases) {
            app.getSharedPreferences("EarphoneApp", 0).edit().putString("active", c[0]).commit();
            // AudioManager state carries over between cases, and the check tests speaker, then
            // wired, then SCO. So each route must clear the others, or a stale flag would be read.
            start();
            String route = am.isSpeakerphoneOn() ? "speaker" : am.isWiredHeadsetOn() ? "wired" : am.isBluetoothScoOn() ? "sco" : "none";
            assertEquals(c[0], c[1], route);
            // Every case also expects communication mode and music volume at its maximum.
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
            assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }
}

/*
 * Drives MainActivity under Robolectric with the Choreographer paused, so animation frames come
 * only as the tests step the main looper in 100 ms slices. start builds and resumes the screen and
 * lets 5 s pass. The click helpers return the intent a click started, or null, and tap presses a
 * button of the newest dialog. Together they check the headset status and countdown ring, share,
 * store and web links with and without a store, the drawer and back handling, the music-player
 * offer and its saved choice, the promoted row's preference, and offline start-up.
 * NoStoreApp.install switches the expected links from market: to the web address.
 */
package com.brisania.earphonemodeoffon;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.brisania.earphonemodeoffon.ads.InAppAdsActivity;
import com.brisania.earphonemodeoffon.beta.R;
import com.brisania.earphonemodeoffon.musicplayer.MusicPlayerActivity;
import common.BroadcastHelper;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Web store prefix that the store links are expected to use after NoStoreApp.install.
     */
    private static final String WEB = "https://play.google.com/store/apps/details?id=";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void pauseFrames() {
        // Runs before every test, so no test can let frames run freely and never settle.
        ShadowChoreographer.setPaused(true);
    }

    private MainActivity start() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        // Fills the controller and activity fields that every helper below reads.
        idle(5000);
        return a;
    }

    // small steps: each idleFor runs one animation frame
    private static void idle(int ms) {
        // Rounds up to whole 100 ms steps: idle(150) runs two steps, 200 ms in all, and idle(0)
        // runs none.
        for (int i = 0; i < ms; i += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private Intent click(View v) {
        v.performClick();
        idle(100);
        // Reading the next started activity consumes it, so each click sees only what it started
        // itself, or null.
        return shadowOf(a).getNextStartedActivity();
    }

    private Intent click(int id) {
        return click(a.findViewById(id));
    }

    private String opened(int id) {
        return click(id).getComponent().getClassName();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent tap(int button) {
        // Throws ClassCastException if the newest dialog isn't an appcompat AlertDialog.
        return click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    private void plugHeadset() {
        a.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
    }


    @Test
    public void headsetOnIsShownAndGoOpensNextScreen() {
        start();
        idle(1000);
        plugHeadset();
        idle(2500);
        assertEquals("Earphone mode is on", text(R.id.status));
        assertEquals(NextActivity.class.getName(), opened(R.id.go_button));
    }

    @Test
    public void countdownFillsRingThenShowsGoOnce() {
        start();
        CircleProgressBar ring = a.findViewById(R.id.custom_progressBar);
        View go = a.findViewById(R.id.go_button);
        idle(1500);
        // Measured from setup, the scan reads 50% at 6.5 s and 100% at 9.5 s. Only then does the
        // go button become visible, fully opaque and animated.
        assertEquals("50%", text(R.id.scan_status));
        assertTrue(ring.getProgress() > 20 && ring.getProgress() < 100);
        assertEquals(View.GONE, go.getVisibility());
        idle(3000);
        assertEquals("100%", text(R.id.scan_status));
        assertEquals(100, ring.getProgress(), 0.01);
        assertEquals(View.VISIBLE, go.getVisibility());
        assertEquals(1, go.getAlpha(), 0.01);
        assertNotNull(go.getAnimation());
        assertEquals("Earphone mode is off", text(R.id.status));
        plugHeadset();
        // Calling onScanComplete a second time with a headset now in keeps the status "off", so
        // the result is taken from the first completion only.
        a.onScanComplete();
        assertEquals("Earphone mode is off", text(R.id.status));
    }

    @Test
    public void shareLinksStoreLinksAndVersion() throws Exception {
        start();
        String pkg = app.getPackageName();
        for (int id : new int[] {R.id.Share, R.id.share}) {
            Intent i = click(id);
            assertEquals(Intent.ACTION_CHOOSER, i.getAction());
            Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The trailing space checks that the web link is followed by more text rather than cut
            // off.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(WEB + pkg + " "));
        }
        assertEquals("https://sites.google.com/view/exampledeveloper/home", click(R.id.privacy).getDataString());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper",
                click(R.id.moreapps).getDataString());
        assertEquals("v 2.2.4 beta", text(R.id.app_version));
        int[] ids = {R.id.cornify, R.id.daily, R.id.rate};
        String[] apps = {"com.example.roundedcornified", "com.example.dailyaccounts", pkg};
        for (int i = 0; i < 3; i++) {
            assertEquals("market://details?id=" + apps[i], click(ids[i]).getDataString());
        }
        NoStoreApp.install(app);
        for (int i = 0; i < 3; i++) {
            assertEquals(WEB + apps[i], click(ids[i]).getDataString());
        }
    }

    private static void settle(DrawerLayout d) {
        idle(1000);
        // The drawer's slide moves through computeScroll; calling it after a second of frames
        // completes the slide, and the last 100 ms lets the result settle.
        d.computeScroll();
        idle(100);
    }

    @Test
    public void toggleOpensDrawerAndBackClosesItBeforeLeaving() {
        start();
        DrawerLayout d = a.findViewById(R.id.drawer_layout);
        Toolbar t = a.findViewById(R.id.toolbar);
        ArrayList<View> nav = new ArrayList<>();
        // The navigation button has no id, so it is found through its content description.
        t.findViewsWithText(nav, t.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        nav.get(0).performClick();
        settle(d);
        assertTrue(d.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the open drawer; the second one finishes the screen.
        a.onBackPressed();
        settle(d);
        assertFalse(d.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void musicButtonOffersNewAppUntilWayOnIsTaken() {
        start();
        // The first press starts nothing and shows a dialog whose positive button opens the music
        // app's store page. Choosing the negative button opens MusicPlayerActivity and saves
        // show=false under UserAlert. After that, the button opens the player at once without a
        // new dialog.
        assertNull(click(R.id.music_player));
        assertEquals("market://details?id=com.example.musicplayer", tap(BUTTON_POSITIVE).getDataString());
        click(R.id.music_player);
        assertEquals(MusicPlayerActivity.class.getName(), tap(BUTTON_NEGATIVE).getComponent().getClassName());
        assertFalse(app.getSharedPreferences("UserAlert", 0).getBoolean("show", true));
        Object dialog = ShadowDialog.getLatestDialog();
        assertEquals(MusicPlayerActivity.class.getName(), opened(R.id.music_player));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void promotedRowFollowsPreference() {
        // The promoted row's parent is GONE by default and visible once views_visible_gone is
        // true; each start builds a new screen that reads the preference.
        assertEquals(View.GONE, ((View) start().findViewById(R.id.venom_player_more).getParent()).getVisibility());
        app.getSharedPreferences("views_visible_gone", 0).edit().putBoolean("views_visible_gone", true).commit();
        assertEquals(View.VISIBLE, ((View) start().findViewById(R.id.venom_player_more).getParent()).getVisibility());
        assertEquals(InAppAdsActivity.class.getName(), opened(R.id.venom_player_more));
    }

    @Test
    public void updateCheckWithoutStoreKeepsScreen() {
        start();
        // A pause and resume followed by 4 s of looper time must leave the screen open with
        // nothing started.
        c.pause().resume();
        idle(4000);
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Earphone mode is off", text(R.id.status));
    }

    @Test
    public void offlineSetsUpAtOnceAndShowsNewAppDialog() throws Exception {
        // Clearing LocalBroadcastManager's static instance makes a new one for this run, so
        // receivers left from earlier activities don't get this test's broadcast.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        assertEquals("v 2.2.4 beta", text(R.id.app_version));
        idle(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Offline, the dialog shows without a negative button, so the player can't be chosen from
        // it.
        assertEquals(View.GONE, d.getButton(BUTTON_NEGATIVE).getVisibility());
        NoStoreApp.install(app);
        assertEquals(WEB + "com.example.musicplayer", tap(BUTTON_POSITIVE).getDataString());
        c.pause().stop().destroy();
        new BroadcastHelper().sendBroadcast(app, new Intent("DO_NOTHING"));
        idle(100);
        // After the screen is destroyed, a broadcast brings up no new dialog.
        assertSame(d, ShadowDialog.getLatestDialog());
    }
}

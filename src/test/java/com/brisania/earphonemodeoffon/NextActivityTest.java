/*
 * Tests NextActivity's audio routing switches, test sound, dialer, reset dialog and auto switch
 * under Robolectric. start sets the wired headset state before setup so the screen sees it when it
 * is created. tap resets the audio mode, music volume, last spoken text and
 * AdManager.loadAfterClose, so the checks see only what that click changed. assertShown checks the
 * two switches, their colors and the chip image. assertRouted also checks the audio manager, the
 * saved preference, the spoken text and the interstitial wait dialog, which must close within 5 s.
 */
package com.brisania.earphonemodeoffon;

import static android.media.AudioManager.MODE_IN_COMMUNICATION;
import static android.media.AudioManager.MODE_NORMAL;
import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brisania.earphonemodeoffon.beta.R;
import com.github.angads25.toggle.widget.LabeledSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;

import ads.AdManager;

@RunWith(RobolectricTestRunner.class)
public class NextActivityTest {
    private ActivityController<NextActivity> c;
    private NextActivity a;
    private AudioManager am;

    private void start(boolean wired) {
        start(null, wired);
    }

    private void start(Intent i, boolean wired) {
        // The activity is only built here, not yet set up, so the headset state can be set before
        // creation reads it.
        c = Robolectric.buildActivity(NextActivity.class, i);
        am = c.get().getSystemService(AudioManager.class);
        am.setWiredHeadsetOn(wired);
        a = c.setup().get();
        // Runs the tasks already due after setup, so the first assertions see the settled screen.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int res(Drawable d) {
        // The resource id the drawable was created from, so images can be compared by id.
        return shadowOf(d).getCreatedFromResId();
    }

    private void tap(int id) {
        am.setMode(MODE_NORMAL);
        am.setStreamVolume(STREAM_MUSIC, 0, 0);
        // The speech shadow is read from the screen's textToSpeech field, so the spoken-text check
        // after the click sees only this click's speech.
        shadowOf(a.textToSpeech).clearLastSpokenText();
        AdManager.loadAfterClose = false;
        a.findViewById(id).performClick();
    }

    private void assertShown(boolean speaker) {
        LabeledSwitch s = a.findViewById(R.id.speakerS), e = a.findViewById(R.id.earphoneS);
        assertEquals(speaker, s.isOn());
        assertEquals(!speaker, e.isOn());
        for (String f : new String[] {"colorOn", "colorBorder"}) {
            // The colors are private fields of LabeledSwitch and are read by reflection. The
            // speaker side is GREEN when it is on and RED when it is off, and the earphone side is
            // the opposite.
            assertEquals(speaker ? Color.GREEN : Color.RED, (int) ReflectionHelpers.getField(s, f));
            assertEquals(speaker ? Color.RED : Color.GREEN, (int) ReflectionHelpers.getField(e, f));
        }
        assertEquals(speaker ? R.mipmap.left : R.mipmap.right, res(a.findViewById(R.id.chip).getBackground()));
    }

    private void assertRouted(boolean speaker) {
        assertShown(speaker);
        assertEquals(speaker, am.isSpeakerphoneOn());
        assertEquals(!speaker, am.isWiredHeadsetOn());
        assertEquals(MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(am.getStreamMaxVolume(STREAM_MUSIC), am.getStreamVolume(STREAM_MUSIC));
        // The default is the opposite of the expected value, so a missing key fails instead of
        // passing by chance.
        assertEquals(speaker, a.getSharedPreferences("Earphone", 0).getBoolean("OnOff", !speaker));
        assertEquals("Audio Switched Successfully", shadowOf(a.textToSpeech).getLastSpokenText());
        assertTrue(AdManager.loadAfterClose);
        assertTrue(AdManager.progressDialog.isShowing());
        // Five seconds of looper time must close the wait dialog the switch opened.
        idle(5000);
        assertFalse(AdManager.progressDialog.isShowing());
    }

    @Test
    public void startShowsWiredHeadsetState() {
        start(false);
        assertShown(true);
        start(true);
        assertShown(false);
    }

    @Test
    public void goButtonOnMainScreenOpensIt() {
        // MainActivity's animations would never let the looper settle, so frames are paused. 9 s
        // of looper time lets the go button appear before it is clicked.
        ShadowChoreographer.setPaused(true);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(9000);
        m.findViewById(R.id.go_button).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(NextActivity.class.getName(), i.getComponent().getClassName());
        start(i, false);
        assertShown(true);
    }

    @Test
    public void speakerSwitchRoutesToSpeaker() {
        start(true);
        tap(R.id.speakerS);
        assertRouted(true);
    }

    @Test
    public void earphoneSwitchRoutesToEarphone() {
        start(false);
        tap(R.id.earphoneS);
        assertRouted(false);
    }

    @Test
    public void switchIsAnnouncedAfterPauseAndResume() {
        start(true);
        c.pause().resume();
        assertFalse(shadowOf(a.textToSpeech).isShutdown());
        tap(R.id.speakerS);
        assertRouted(true);
    }

    @Test
    public void turningASwitchOffRoutesTheOtherWay() {
        // With no headset the speaker switch starts on, so tapping it turns it off and routes to
        // the earphone; the earphone tap then routes back to the speaker.
        start(false);
        tap(R.id.speakerS);
        assertRouted(false);
        tap(R.id.earphoneS);
        assertRouted(true);
    }

    @Test
    public void testButtonPlaysStopsEndsAndPauseStops() {
        // Every media source reports 1000 ms of length with no preparation delay, so idle(1100)
        // passes the end and fires the completion listener.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start(false);
        ImageView t = a.findViewById(R.id.test);
        t.performClick();
        assertEquals(R.mipmap.stop, res(t.getDrawable()));
        // The player is read from SoundPlayer's private field, so its state can be checked after
        // the field is cleared.
        MediaPlayer mp = ReflectionHelpers.getField(a.soundPlayer, "player");
        assertEquals(R.raw.test, shadowOf(mp).getSourceResId());
        assertTrue(mp.isPlaying());
        t.performClick();
        assertEquals(R.mipmap.test, res(t.getDrawable()));
        // END is the state after release, so the second click released the player rather than just
        // pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        t.performClick();
        assertTrue(a.soundPlayer.isPlaying());
        idle(1100);
        assertEquals(R.mipmap.test, res(t.getDrawable()));
        assertFalse(a.soundPlayer.isPlaying());
        t.performClick();
        mp = ReflectionHelpers.getField(a.soundPlayer, "player");
        c.pause();
        // Pausing the screen releases a playing sound and restores the test icon.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertEquals(R.mipmap.test, res(t.getDrawable()));
    }

    @Test
    public void dialerOpensDialOrToastsWithoutOne() {
        start(false);
        // Makes startActivity throw when no activity resolves the intent; with no dialer, the
        // click shows a toast instead.
        shadowOf(a.getApplication()).checkActivities(true);
        a.findViewById(R.id.dail).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("there was a problem with dialer try again later.", ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertNull(a.findViewById(R.id.dail).getAnimation());
        // A zero next-task time means no task is left queued, so nothing was scheduled after the
        // failed dial.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ri.activityInfo.name = "dialer";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), ri);
        a.findViewById(R.id.dail).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void resetDialogCannotBeCancelledAndOkClearsAndExits() {
        start(false);
        a.getSharedPreferences("Earphone", 0).edit().putBoolean("OnOff", true).commit();
        a.findViewById(R.id.reset).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("You need to restart your mobile to reset...!",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        SecurityException exit = null;
        // Allows every permission but turns System.exit into an exception that carries the exit
        // code, so the test can see the exit call.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
        } catch (SecurityException e) {
            exit = e;
        } finally {
            // Removed in finally so later tests run without this security manager.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit.getMessage());
        // The Earphone preferences are cleared before the exit call, and the screen is finishing.
        assertTrue(a.getSharedPreferences("Earphone", 0).getAll().isEmpty());
        assertTrue(a.isFinishing());
    }

    @Test
    public void autoSwitchForcesSpeakerWithLongToast() {
        start(true);
        // With a headset in, the auto switch still forces the speaker and shows a long toast.
        tap(R.id.click);
        assertEquals("Speaker mode activated, click test button to check...", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertRouted(true);
    }
}

/*
 * Robolectric tests for the launch flow: the splash screen routing to the permission screen or the
 * main screen, and the permission screen's request, denial, retry count and settings handling.
 * Helpers pump the main looper, pop started-activity intents, click the give button and fake the
 * system's reply to a permission request. Robolectric gives each test a fresh application, so
 * granted permissions and shared preferences don't carry from one test to the next.
 */
package com.brisania.earphonemodeoffon;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.brisania.earphonemodeoffon.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The full list the screens check; granting all of it takes the all-granted path.
     */
    private final String[] perms = PermissionsActivity.CONFIG.permissions();

    /**
     * Runs every task already due on the main looper; it doesn't advance the looper clock, so
     * delayed work stays pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next intent the activity started, or null if none is left, so each call consumes
     * one.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * If nothing was started, this fails with a NullPointerException rather than an assertion
     * error.
     */
    private static void assertOpens(Activity a, Class<?> c) {
        assertEquals(c.getName(), next(a).getComponent().getClassName());
    }

    private PermissionsActivity permissions() {
        return Robolectric.buildActivity(PermissionsActivity.class).setup().get();
    }

    /**
     * Fakes the system dialog's reply: every permission in the last request gets the same result.
     * The reply goes back through the pending for-result intent, with the names and results under
     * the extras the permission result is read from.
     */
    private static void answer(PermissionsActivity a, int result) {
        String[] names = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] res = new int[names.length];
        Arrays.fill(res, result);
        shadowOf(a).receiveResult(shadowOf(a).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", res));
    }

    private static void give(Activity a) {
        a.findViewById(R.id.give_permission).performClick();
    }

    /**
     * The persisted retry count, or 0 when nothing has been saved yet.
     */
    private int stored() {
        return app.getSharedPreferences("PermissionActivity", 0).getInt("PermissionActivity", 0);
    }

    @Test
    public void splashWithPermissionMissingOpensPermissionsAtOnce() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertOpens(s, PermissionsActivity.class);
        assertTrue(s.isFinishing());
    }

    @Test
    public void splashOfflineStillOpensTheNextScreen() {
        // A null active network means offline; routing must not wait for connectivity.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertOpens(s, PermissionsActivity.class);
        assertTrue(s.isFinishing());
    }

    @Test
    public void splashWithAllGrantedWaitsFiveSecondsThenOpensMain() throws Exception {
        shadowOf(app).grantPermissions(perms);
        long t0 = System.currentTimeMillis();
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent i = next(s);
        // Polls with real sleeps, idling the looper each round, because the wait is checked in
        // wall-clock time. 100 rounds of 100 ms cap it at about 10 seconds; after that i stays
        // null and the class-name check throws.
        for (int n = 0; i == null && n < 100; n++) {
            Thread.sleep(100);
            idle();
            i = next(s);
        }
        assertTrue(System.currentTimeMillis() - t0 >= 5000);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void splashSavesRemoteConfigDefaultsAndFetchesTokenOnce() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        XmlResourceParser p = app.getResources().getXml(R.xml.remote_config_ads);
        String key = null;
        int checked = 0;
        // Walks the XML: each key tag sets the current key, and the value tag after it is checked
        // against the preference file of the same name. The default !want makes a missing
        // preference fail.
        for (int e = p.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = p.next()) {
            if (e != XmlResourceParser.START_TAG) continue;
            if (p.getName().equals("key")) key = p.nextText().trim();
            if (p.getName().equals("value")) {
                boolean want = Boolean.parseBoolean(p.nextText().trim());
                assertEquals(key, want, app.getSharedPreferences(key, 0).getBoolean(key, !want));
                checked++;
            }
        }
        // Exactly three key/value entries are expected.
        assertEquals(3, checked);
        assertNotNull(app.getSharedPreferences("fcm_token", 0).getString("fcm_token", null));

        // A token already stored must survive a second launch, so the fetch happens only when none
        // is saved.
        app.getSharedPreferences("fcm_token", 0).edit().putString("fcm_token", "old").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        assertEquals("old", app.getSharedPreferences("fcm_token", 0).getString("fcm_token", null));
    }

    @Test
    public void permissionsGrantedAfterRequestShowNextWhichOpensMain() {
        PermissionsActivity a = permissions();
        View nextButton = a.findViewById(R.id.next_permission);
        give(a);
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(1122, r.requestCode);
        // The exact list and order the give button requests.
        assertArrayEquals(new String[]{"android.permission.READ_PHONE_STATE",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.POST_NOTIFICATIONS"},
                r.requestedPermissions);
        // Grants in the shadow first, so any re-check of the permissions after the reply sees them
        // granted.
        shadowOf(app).grantPermissions(r.requestedPermissions);
        answer(a, PERMISSION_GRANTED);
        assertEquals(View.VISIBLE, nextButton.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.give_permission).getVisibility());
        nextButton.performClick();
        assertOpens(a, MainActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void secondDenialOpensAppSettings() {
        PermissionsActivity a = permissions();
        give(a);
        answer(a, PERMISSION_DENIED);
        // The first denial only shows a toast; the second sends the user to this app's settings
        // page.
        assertEquals("You must Grants Storage Permission to continue", ShadowToast.getTextOfLatestToast());
        give(a);
        answer(a, PERMISSION_DENIED);
        Intent i = next(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
    }

    @Test
    public void attemptCountIsStoredAndCappedAtTwo() {
        // The first click stores 1. Each later click adds one but never goes past 2, and a new
        // activity instance reads the stored count instead of starting over.
        PermissionsActivity a = permissions();
        give(a);
        assertEquals(1, stored());
        give(a);
        give(a);
        assertEquals(2, stored());
        give(permissions());
        assertEquals(2, stored());
    }

    @Test
    public void allGrantedOpensMainAtStartAndShowsNextOnReturnFromSettings() {
        var c = Robolectric.buildActivity(PermissionsActivity.class).setup();
        View nextButton = c.get().findViewById(R.id.next_permission);
        assertNotEquals(View.VISIBLE, nextButton.getVisibility());
        // Stopping, granting, then restarting stands in for the user granting in system settings;
        // the button state must be re-checked when the screen comes back.
        c.pause().stop();
        shadowOf(app).grantPermissions(perms);
        c.restart().start().resume();
        assertEquals(View.VISIBLE, nextButton.getVisibility());

        // A fresh screen with everything already granted skips its UI and goes straight to main.
        PermissionsActivity a = permissions();
        assertOpens(a, MainActivity.class);
        assertTrue(a.isFinishing());
    }
}

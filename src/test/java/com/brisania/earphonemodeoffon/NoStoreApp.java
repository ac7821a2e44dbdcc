/*
 * Sets up a Robolectric device on which only https view links resolve, to a made-up browser
 * activity, so any other link, such as a market: link, fails to start.
 */
package com.brisania.earphonemodeoffon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowPackageManager;

/** A device with a web browser and no store app: market: links throw, https links open. */
public final class NoStoreApp {
    public static void install(Application app) {
        // With activity checking on, startActivity throws ActivityNotFoundException for any intent
        // that no registered component resolves.
        shadowOf(app).checkActivities(true);
        ComponentName web = new ComponentName("web", "web.Browser");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(web);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        pm.addIntentFilterForActivity(web, f);
    }
}

/*
 * Each show builds a new AlertDialog. The positive button always opens the store page, and the
 * negative one exists only when showWayOn is set.
 */
package common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.brisania.earphonemodeoffon.musicplayer.MusicPlayerActivity;

/**
 * Presents the new music app with a button to get it from the store. With showWayOn it also
 * offers the way on into the built-in player, which clears the UserAlert/show flag, so that the
 * main screen's music button opens the player from then on.
 */
public class NewAppDialog {
    /**
     * Used in both the store-app URI and the web fallback.
     */
    static final String APP_PACKAGE_NAME = "com.example.musicplayer";
    private final Activity activity;
    private final boolean showWayOn;

    public NewAppDialog(Activity activity, boolean showWayOn) {
        this.activity = activity;
        this.showWayOn = showWayOn;
    }

    public void show() {
        // AlertDialog buttons close the dialog after their listener runs, so neither lambda
        // dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Try our new Music Player")
                .setMessage("Our new music player is out. Get it from the store.")
                .setPositiveButton("Get it", (dialog, which) -> openStore());
        if (showWayOn) {
            builder.setNegativeButton("Use built-in player", (dialog, which) -> goOn());
        }
        builder.show();
    }

    private void openStore() {
        try {
            // The market: URI needs a store app to handle it. When there is none,
            // ActivityNotFoundException switches to the web address.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PACKAGE_NAME)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PACKAGE_NAME)));
        }
    }

    /**
     * From the player itself the way on only closes the dialog.
     */
    private void goOn() {
        // apply updates the in-memory preferences at once and writes to disk later. Any code
        // reading UserAlert/show in this process sees false straight away.
        activity.getSharedPreferences("UserAlert", Context.MODE_PRIVATE).edit().putBoolean("show", false).apply();
        // Keeps the player from being opened again from within itself.
        if (!(activity instanceof MusicPlayerActivity)) {
            activity.startActivity(new Intent(activity, MusicPlayerActivity.class));
        }
    }
}

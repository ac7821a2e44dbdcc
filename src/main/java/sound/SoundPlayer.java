/*
 * Each play makes a new MediaPlayer and stop releases it and clears the field, so at most one
 * player is held at a time. When the sound ends by itself, the completion listener restores the
 * icon and then releases the player the same way stop does.
 */
package sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.brisania.earphonemodeoffon.beta.R;

/**
 * Plays a raw sound resource once. When the sound ends by itself the given icon shows the test
 * icon again. A player is made for each play and released by stop.
 */
public class SoundPlayer {
    private final Context context;
    private MediaPlayer player;

    /**
     * @param resId the sound this player is for; play names it again
     */
    public SoundPlayer(Context context, int resId) {
        this.context = context;
    }

    /**
     * Throws NullPointerException when the sound can't be prepared.
     */
    public void play(int resId, ImageView icon) {
        // Releases any earlier player before the field is replaced, so a second play never leaves
        // the first player running unreleased.
        stop();
        player = MediaPlayer.create(context, resId);
        player.setOnCompletionListener(mp -> {
            icon.setImageResource(R.mipmap.test);
            // Clearing the field here makes isPlaying return false once the sound ends, and makes
            // a later stop do nothing.
            stop();
        });
        player.start();
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}

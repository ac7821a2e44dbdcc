/*
 * Each build reads the controller's current song and playing state afresh and keeps the new
 * builder. MusicService passes the result to startForeground whenever a song starts.
 */
package app.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brisania.earphonemodeoffon.beta.R;

/**
 * The playback notification: the song playing now, on its own low-importance channel.
 */
public class NotificationHelper {
    /**
     * The same id both creates the channel and tags every notification.
     */
    static final String CHANNEL_ID = "music_playback";
    private final Context context;
    private final PlayerControls controller;
    /**
     * Replaced on every buildNotification call.
     */
    private NotificationCompat.Builder builder;

    public NotificationHelper(Context context, PlayerControls controller) {
        this.context = context;
        this.controller = controller;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The builder of the last notification built; null before the first.
     */
    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public Notification buildNotification() {
        // Called on every build. Creating a channel whose id already exists doesn't add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Music playback", NotificationManager.IMPORTANCE_LOW));
        }
        Song song = controller.getCurrentSong();
        // With no current song the title falls back to the app name and the text is empty. Ongoing
        // while playing, so the user can't swipe it away during playback.
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.music_icon_green)
                .setContentTitle(song != null ? song.getTitle() : context.getString(R.string.app_name))
                .setContentText(song != null ? song.getArtistName() : "")
                .setOngoing(controller.isPlaying());
        return builder.build();
    }
}

/*
 * Opens the system audio effect control panel for a player's audio session, or shows a short toast
 * asking the user to play a song first. The class keeps no state and is reached only through
 * INSTANCE, because its constructor is private.
 */
package app.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class AudioEffectLauncher {
  public static final AudioEffectLauncher INSTANCE = new AudioEffectLauncher();

  private AudioEffectLauncher() {
  }

  public final void showNoSongToast(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    Toast.makeText(context, "Play a Song first", Toast.LENGTH_SHORT).show();
  }

  public final void openEqualizer(Activity activity, MediaPlayer player) {
    Intrinsics.checkNotNullParameter(activity, "activity");

    Integer sessionId;
    if (player == null) {
      sessionId = null;
    } else {
      sessionId = Integer.valueOf(player.getAudioSessionId());
    }
    // Only a session id of -4 shows the toast. A null player still launches the panel, with a null
    // session extra.
    if ((sessionId != null) && (sessionId.intValue() == -4)) {
      showNoSongToast(activity);
    } else {
      Intent intent;
      try {
        intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        intent.putExtra("android.media.extra.AUDIO_SESSION", sessionId);
        intent.putExtra("android.media.extra.CONTENT_TYPE", AudioEffect.CONTENT_TYPE_MUSIC);
        // Request code 0 tags the result. If no installed app handles the action, the
        // ActivityNotFoundException is printed and nothing else happens.
        activity.startActivityForResult(intent, 0);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    }
  }
}

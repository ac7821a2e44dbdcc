/*
 * Contract for a music player. It covers state queries, transport commands (play, pause, stop,
 * skip, previous, seek), queue setup from a starting song, shuffle, access to the underlying
 * MediaPlayer, and adding or removing PlayerCallbacks listeners. Implementations decide how queue
 * elements are interpreted.
 */
package app.music;

import android.media.MediaPlayer;

import java.util.List;

public interface PlayerControls {
  public abstract int getState();

  public abstract Song getCurrentSong();

  public abstract int getCurrentPosition();

  public abstract void setShuffle(boolean enabled);

  public abstract boolean isPlaying();

  public abstract void stop();

  public abstract boolean isRepeat();

  public abstract void release();

  public abstract void play();

  public abstract void setQueue(Song song, List<Object> queue);

  public abstract void skip();

  /**
   * Goes back to the song before the current one.
   */
  public abstract void previous();

  public abstract MediaPlayer getMediaPlayer();

  public abstract void seekTo(int position);

  public abstract void pause();

  public abstract void addListener(PlayerCallbacks cb);

  public abstract void removeListener(PlayerCallbacks cb);
}

/*
 * Base class for player listeners; every subclass must implement all three callbacks.
 */
package app.music;

public abstract class PlayerCallbacks {
  public abstract void onPlay();
  public abstract void onTrackChanged(int value);
  public abstract void onProgress(int value);
}

/*
 * The service owns one Controller for its whole life and hands it out through getController. The
 * bound screen registers PlayerCallbacks on it and drives playback through its methods.
 * NotificationHelper is made in onCreate, so no song may start before onCreate has run. All work,
 * including the half-second tick, runs on the main thread without locks.
 */
package com.brisania.earphonemodeoffon.musicplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.music.NotificationHelper;
import app.music.PlayerCallbacks;
import app.music.PlayerControls;
import app.music.Song;

/**
 * Plays MusicPlayerActivity's queue. The screen binds to it for its controls and also starts it,
 * so playback goes on while the screen is unbound. It is in the foreground while a song plays.
 */
public class MusicService extends Service {
    /**
     * Every song start calls startForeground with this same id, so the notification for a new song
     * replaces the previous one.
     */
    static final int NOTIFICATION_ID = 101;
    private final IBinder binder = new LocalBinder();
    private final Controller controller = new Controller();
    private NotificationHelper notificationHelper;
    /**
     * Set true when a song starts. Only setForeground can set it back to false.
     */
    private boolean foreground;

    /**
     * Hands same-process clients the service object itself.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper(this, controller);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops playback, cancels the tick and frees the player.
        controller.release();
        super.onDestroy();
    }

    public PlayerControls getController() {
        return controller;
    }

    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(Boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Plays the queue's songs through one MediaPlayer at a time. State 1 is paused. Listeners hear
     * onPlay and onProgress when a song starts, onProgress when it pauses, and onTrackChanged with
     * the position in the song every half second while it plays. A song that ends goes on to the
     * next, wrapping round to the first.
     */
    private class Controller implements PlayerControls {
        static final int STOPPED = 0;
        static final int PAUSED = 1;
        static final int PLAYING = 2;
        /**
         * A plain list: a listener added twice is called twice, and removeListener removes one
         * occurrence.
         */
        private final List<PlayerCallbacks> listeners = new ArrayList<>();
        /**
         * Bound to the main looper, so tick always runs on the main thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One shared Runnable, so removeCallbacks(tick) finds every post made with it. A fresh
         * method reference each time would not be removed.
         */
        private final Runnable tick = this::tick;
        private final Random random = new Random();
        private final List<Song> queue = new ArrayList<>();
        /**
         * -1 means no current song. setQueue also gives -1 when its song is not in the queue.
         */
        private int index = -1;
        /**
         * Null before the first start, after release, or when create failed.
         */
        private MediaPlayer player;
        private int state = STOPPED;
        private boolean shuffle;
        private boolean repeat;

        private void tick() {
            // Guards against a tick that was already queued before pause or stop.
            if (state != PLAYING) return;
            for (PlayerCallbacks cb : listeners) cb.onTrackChanged(player.getCurrentPosition());
            // Reschedules itself, so one chain of ticks runs for each PLAYING period.
            handler.postDelayed(tick, 500);
        }

        /**
         * A song that can't be prepared leaves the player stopped.
         */
        private void start(int position) {
            // The old player is freed even when the position is invalid, so start(-1) on an empty
            // queue only stops playback.
            release();
            if (position < 0 || position >= queue.size()) return;
            index = position;
            // MediaPlayer.create returns null when it can't prepare the file, which leaves the
            // state STOPPED from the release above.
            player = MediaPlayer.create(MusicService.this, Uri.fromFile(new File(queue.get(index).getPath())));
            if (player == null) return;
            // index is read when the song ends. With three songs and index 2 the next is (2 + 1) %
            // 3 = 0, and with repeat on the same index plays again.
            player.setOnCompletionListener(mp -> start(repeat ? index : next()));
            player.start();
            state = PLAYING;
            // The notification is built after index is set, so it shows the song just started.
            startForeground(NOTIFICATION_ID, notificationHelper.buildNotification());
            foreground = true;
            for (PlayerCallbacks cb : listeners) {
                cb.onPlay();
                cb.onProgress(0);
            }
            // Posted rather than run, so the first onTrackChanged comes after onPlay and
            // onProgress, on a later pass of the main loop.
            handler.post(tick);
        }

        private int next() {
            if (queue.isEmpty()) return -1;
            // nextInt(size) picks from 0 to size - 1, so shuffle can pick the current song again.
            return shuffle ? random.nextInt(queue.size()) : (index + 1) % queue.size();
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public Song getCurrentSong() {
            return index >= 0 && index < queue.size() ? queue.get(index) : null;
        }

        @Override
        public int getCurrentPosition() {
            // 0 when there is no player.
            return player != null ? player.getCurrentPosition() : 0;
        }

        @Override
        public void setShuffle(boolean enabled) {
            shuffle = enabled;
        }

        @Override
        public boolean isPlaying() {
            return state == PLAYING;
        }

        @Override
        public void stop() {
            // A player that is already stopped is not stopped again, so calling stop twice is
            // harmless.
            if (player != null && state != STOPPED) player.stop();
            state = STOPPED;
            handler.removeCallbacks(tick);
        }

        @Override
        public boolean isRepeat() {
            return repeat;
        }

        @Override
        public void release() {
            stop();
            if (player != null) {
                player.release();
                // Nulled so every later call sees no player.
                player = null;
            }
        }

        /**
         * Resumes a paused song, or starts the current one when nothing plays.
         */
        @Override
        public void play() {
            // Only pause sets PAUSED, and it does so while a player exists, so player is not null
            // here. A PLAYING state falls through both branches and nothing happens.
            if (state == PAUSED) {
                player.start();
                state = PLAYING;
                for (PlayerCallbacks cb : listeners) cb.onProgress(player.getCurrentPosition());
                handler.post(tick);
            } else if (state == STOPPED) {
                // Creates a new player, so a song that was stopped restarts from the beginning.
                // With index -1 this does nothing.
                start(index);
            }
        }

        /**
         * The queue keeps only the songs among the items (the list also holds ad markers). What
         * plays stops; play starts the given song.
         */
        @Override
        public void setQueue(Song song, List<Object> items) {
            // The old player is stopped before the queue changes. Items [songA, marker, songB]
            // give the queue [songA, songB], and passing songB sets index 1.
            release();
            queue.clear();
            for (Object item : items) {
                if (item instanceof Song) queue.add((Song) item);
            }
            index = queue.indexOf(song);
        }

        @Override
        public void skip() {
            // Ignores repeat. On an empty queue next gives -1, which only releases the player.
            start(next());
        }

        @Override
        public void previous() {
            // Wraps backwards, so index 0 of three songs goes to (0 - 1 + 3) % 3 = 2. Shuffle is
            // not used here.
            if (!queue.isEmpty()) start((index - 1 + queue.size()) % queue.size());
        }

        @Override
        public MediaPlayer getMediaPlayer() {
            // May be null. Calls made on it directly leave state and listeners unchanged.
            return player;
        }

        @Override
        public void seekTo(int position) {
            // Listeners are not told; the next tick reports the new position.
            if (player != null) player.seekTo(position);
        }

        @Override
        public void pause() {
            // A no-op when paused or stopped.
            if (state != PLAYING) return;
            player.pause();
            state = PAUSED;
            handler.removeCallbacks(tick);
            for (PlayerCallbacks cb : listeners) cb.onProgress(player.getCurrentPosition());
        }

        @Override
        public void addListener(PlayerCallbacks cb) {
            listeners.add(cb);
        }

        @Override
        public void removeListener(PlayerCallbacks cb) {
            listeners.remove(cb);
        }
    }
}

/*
 * Lists the device's songs, plays them through MusicService, and forces the audio route and music
 * volume from a stored preference. onCreate binds and starts the service and sets up banner and
 * interstitial ads. The public initializeScreen then binds views, registers a broadcast receiver
 * and checks the audio read permission, which leads to loading songs through SongLibraryViewModel,
 * and then configures the audio route. Once the service connects, a PlaybackListener gets
 * controller callbacks and updates the seek bar, title, cover art, play icon and foreground
 * notification. Several failure paths send NEW_APP_DIALOG_SHOW_BROADCAST, which the activity's own
 * receiver turns into a NewAppDialog while it is registered.
 */
package com.brisania.earphonemodeoffon.musicplayer

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcelable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.brisania.earphonemodeoffon.beta.R
import common.BroadcastHelper
import common.NewAppDialog
import ads.AdManager
import analytics.AnalyticsLogger
import app.music.AudioEffectLauncher
import app.music.FileHelper
import app.music.NotificationHelper
import app.music.PlayerCallbacks
import app.music.PlayerControls
import app.music.Song
import app.music.SongAdapter
import app.music.SongLibraryViewModel
import java.io.File

/**
 * The activity implements the click, action-mode and adapter listener interfaces itself, so it
 * passes this to the buttons, startActionMode and SongAdapter.
 */
class MusicPlayerActivity : AppCompatActivity(), View.OnClickListener, ActionMode.Callback,
    SongAdapter.LongClickListener, SongAdapter.SelectionListener, SongAdapter.SongClickListener {

    private lateinit var backButton: ImageView
    private lateinit var downloadButton: ImageView
    private lateinit var seekBar: SeekBar
    private lateinit var loadProgressBar: ProgressBar
    private lateinit var songTitle: TextView
    private lateinit var playPauseButton: ImageView
    private lateinit var nextButton: ImageButton
    private lateinit var previousButton: ImageButton
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. musicController and
     * notificationHelper keep their last values after a disconnect.
     */
    private var musicService: MusicService? = null
    /**
     * Null until bindMusicService first runs. unbindMusicService dereferences it with !!, so a
     * bind attempt must come before any unbind. onCreate makes that attempt.
     */
    private var serviceBound: Boolean? = null
    private var musicController: PlayerControls? = null
    /**
     * True from touch start to touch stop, so onTrackChanged does not move the thumb while the
     * user drags it.
     */
    private var isSeeking: Boolean = false
    /**
     * Non-null only while the delete action mode is showing, which stops a second long click from
     * starting another mode.
     */
    private var actionMode: ActionMode? = null
    /**
     * Created and added to the controller on the first connection only. Rebinds in onResume reuse
     * it, and onDestroy removes it.
     */
    private var playbackListener: PlaybackListener? = null
    private var recyclerView: RecyclerView? = null
    private var songAdapter: SongAdapter? = null
    private var toolbar: Toolbar? = null
    lateinit var ads: AdManager
    private var logger: AnalyticsLogger? = null
    private lateinit var coverImage: ImageView
    private var notificationHelper: NotificationHelper? = null
    private lateinit var audioManager: AudioManager
    private var adsReady = false
    /**
     * Holds Song objects and, when ads are inserted, the nativeAdPrefs string as placeholder
     * items. The same mixed list goes to the adapter and to setQueue.
     */
    private val songs: MutableList<Any> = mutableListOf()
    /**
     * Number of songs between two ad placeholders.
     */
    private var adInterval = 8
    /**
     * Index of the next placeholder. It is a field, so a later addAdsToList call continues from
     * where the last call stopped instead of starting again at 3.
     */
    private var adPosition = 3
    /**
     * Saved in onPause only when getLoadAfterClose is true. It is restored in onResume and in
     * bindViews.
     */
    private var recyclerState: Parcelable? = null
    private var model: SongLibraryViewModel? = null
    /**
     * Keeps the receiver's register and unregister calls paired across initializeScreen and
     * onDestroy.
     */
    private var isReceiverRegistered = false

    /**
     * Used as the preferences file name and key in onCreate, and as the placeholder item inserted
     * into songs.
     */
    private val nativeAdPrefs = "NativeAd"

    /**
     * Exists only to hold the companion object with the permission array.
     */
    class PermissionConstants {
        companion object {
            /**
             * Read once when the class is loaded. Index 0 is what checkPermissions tests:
             * READ_MEDIA_AUDIO on Android 13 and later, READ_EXTERNAL_STORAGE before that.
             */
            val PERMISSIONS: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            } else {
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
                )
            }
        }
    }

    /**
     * Bound in bindMusicService and unbound in onPause. The service also stays started, so
     * unbinding does not stop playback.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast succeeds only for the in-process LocalBinder that MusicService returns.
            val binder = service as MusicService.LocalBinder
            musicService = binder.getService()
            musicController = musicService!!.getController()
            notificationHelper = musicService!!.getNotificationHelper()
            if (playbackListener == null) {
                playbackListener = PlaybackListener()
                musicController!!.addListener(playbackListener!!)
            }
            // The UI is synced on connect only when the controller reports repeat. onResume
            // applies the same check.
            if ((musicController?.isRepeat() == true)) {
                syncPlaybackState()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            musicService = null
        }
    }

    /**
     * Calling run() executes updateSongList right away on the calling thread. Nothing is posted.
     */
    private val updateListRunnable = Runnable { updateSongList() }

    private val newAppReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // Actions other than NEW_APP_DIALOG_SHOW_BROADCAST are ignored.
            if (action != null) {
                when (action) {
                    "NEW_APP_DIALOG_SHOW_BROADCAST" -> {
                        val newAppInstallDialog = NewAppDialog(this@MusicPlayerActivity, true)
                        newAppInstallDialog.show()
                    }
                }
            }
        }
    }

    /**
     * An inner class, so the controller's callbacks can reach this activity's views and controller
     * directly.
     */
    inner class PlaybackListener : PlayerCallbacks() {
        override fun onTrackChanged(position: Int) {
            // The reported position becomes the seek bar progress, unless the user is dragging the
            // thumb.
            if (!isSeeking) seekBar.progress = position
        }

        override fun onProgress(progress: Int) {
            // While the state is not paused, each progress tick runs updateNowPlaying with play
            // true. That starts the media player again and schedules startForegroundNotification
            // 200 ms later.
            refreshPlayIcon()
            // state 1 is paused: nothing to update then
            if (musicController!!.getState() != 1) {
                updateNowPlaying(false, true)
            }
        }

        override fun onPlay() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.music_player_activity)

        // Cleared in onPause and added again in onResume, so the screen stays on only while this
        // activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        logger = AnalyticsLogger(this@MusicPlayerActivity)
        logger!!.logScreen("MusicPlayerActivity", "MusicPlayerActivity")

        // If binding or any ad call throws, the rest of the block is skipped. The exception is
        // recorded to Crashlytics and the activity keeps running.
        try {
            bindMusicService()
            val bannerContainer = findViewById<RelativeLayout>(R.id.BannerView)
            ads = AdManager()
            AdManager.showBanner(this, bannerContainer)
            AdManager.showInterstitial(this, false)
            // Resets the flag in the NativeAd preferences to false each time the activity is
            // created.
            getSharedPreferences(nativeAdPrefs, MODE_PRIVATE).edit().putBoolean(nativeAdPrefs, false).apply()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Trace with 20 songs, adPosition 3 and adInterval 8: the loop runs 21 times. It inserts at 3
     * (size 21), then at 12 (size 22), then at 21 (size 23). From 30 on, the position stays past
     * the growing size, so later passes only advance it.
     */
    private fun addAdsToList() {
        // With fewer songs than adPosition, the placeholder is appended at the end. For example, 2
        // songs put the first ad at index 2.
        if (songs.size <= adPosition) {
            adPosition = songs.size
        }
        var i = 0
        val size = songs.size
        // size is read once before the loop, so the number of passes ignores the inserts made
        // during the loop.
        while (i <= size) {
            if (adPosition <= songs.size) {
                songs.add(adPosition, nativeAdPrefs)
            }
            // Update position for next ad
            adPosition += adInterval + 1
            i++
        }
        updateListRunnable.run()
    }

    /**
     * Only action_delete is handled. Every other item returns false, so the system handles it.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_delete -> {
                val selectedSongs = songAdapter?.getSelectedSongs()
                if (selectedSongs != null) {
                    for (song in selectedSongs) {
                        // Each selected song's file is deleted through FileHelper and the song is
                        // removed from the adapter. The activity's songs list is not changed here.
                        val file = File(song.getPath())
                        FileHelper.deleteFile(this@MusicPlayerActivity, file)
                        songAdapter?.removeSong(song)
                    }
                }
                Toast.makeText(this, "Deleted " + selectedSongs?.size + " Songs", Toast.LENGTH_SHORT).show()
                // Finish the action mode
                mode?.finish()
                songAdapter?.clearSelection()
                return true
            }

            else -> return false
        }
    }

    /**
     * Returning true makes the action mode show with the inflated delete menu.
     */
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Inflate the action mode menu
        mode?.menuInflater?.inflate(R.menu.action_mode_menu, menu!!)
        // Hide the toolbar while the action mode is shown
        toolbar?.visibility = View.GONE
        return true
    }

    /**
     * False tells the system the menu was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked, which belongs to PERMISSIONS[0], the audio read
        // permission. Another request code or an empty result array also falls through to
        // loadSongs.
        if (requestCode == Constants.PERMISSIONS_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            loadSongs()
        }
    }

    /**
     * Runs when the mode ends for any reason, including mode.finish in onActionItemClicked. It
     * resets actionMode so the next long click can start a new mode.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        songAdapter?.clearSelection()
        toolbar?.visibility = View.VISIBLE
        actionMode = null
    }

    /**
     * Called by the adapter. An empty selection ends the mode; otherwise the count updates the
     * mode title.
     */
    override fun onSelectionChanged(selectedSongs: MutableList<Song>) {

        if (selectedSongs.size == 0) {
            actionMode?.finish()
            songAdapter?.clearSelection()
        } else {
            actionMode?.title = "Delete " + selectedSongs.size.toString() + " Songs"
        }
    }

    /**
     * The song itself is not used here; only the action mode is started.
     */
    override fun onSongLongClick(song: Song) {
        if (actionMode == null) actionMode = startActionMode(this)
    }

    override fun onSongClick(song: Song) {
        // The whole list, including any ad placeholders, goes to the controller's queue.
        playSong(song, songs)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_activity_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_equalizer) {
            // Passes null as the player when no service has connected yet.
            AudioEffectLauncher.INSTANCE.openEqualizer(this@MusicPlayerActivity, musicController?.getMediaPlayer())
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the permission at PERMISSIONS_INDEX is checked, but every entry of PERMISSIONS is
     * requested.
     */
    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this@MusicPlayerActivity, PermissionConstants.PERMISSIONS[Constants.PERMISSIONS_INDEX]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@MusicPlayerActivity, PermissionConstants.PERMISSIONS, Constants.PERMISSIONS_CODE)
        } else {
            loadSongs()
        }
    }

    private fun loadSongs() {

        // Initialize the ViewModel
        model = ViewModelProvider(this@MusicPlayerActivity)[SongLibraryViewModel::class.java]

        // Observe the songs LiveData
        model!!.getSongs().observe(this@MusicPlayerActivity) { songs -> this.onSongsLoaded(songs) }

    }

    /**
     * addAll appends, so songs from every emission stay in the list alongside earlier ones.
     */
    private fun onSongsLoaded(songs: MutableList<Song>) {
        // Update the UI with the songs
        this.songs.addAll(songs)
        // Ads are inserted only on API 25 or later, on a tablet, with adsReady true. Every other
        // case shows the plain song list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && ads.isTablet(this)) {
            if (adsReady) addAdsToList() else updateListRunnable.run()
        } else {
            updateListRunnable.run()
        }

    }

    override fun onPause() {
        ads.pauseBanner()
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The service was also started, so unbinding here leaves it running.
        unbindMusicService()
        // Save the recycler view position here
        if (ads.getLoadAfterClose()) {
            if (recyclerView != null) {
                recyclerState = recyclerView!!.layoutManager!!.onSaveInstanceState()
            }
        }

        // A local copy lets the null check smart-cast. If the controller reports playing, play is
        // called again.
        val controller = musicController
        if (controller != null && controller.isPlaying()) {
            controller.play()
        }
    }

    override fun onBackPressed() {
        // Cleared before leaving, so onPause skips saving the scroll state for a screen that is
        // closing.
        ads.loadAfterClose = false
        super.onBackPressed()
    }

    override fun onDestroy() {
        ads.destroyBanner()
        ads.loadAfterClose = false
        AdManager.dismissProgress()
        // Glide's clearMemory must run on the main thread, which onDestroy does.
        Glide.get(baseContext).clearMemory()
        Glide.get(this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        if (songAdapter != null) {
            songAdapter!!.markNativeDestroyed()
        }
        // The started service outlives this screen, so it must stop calling back into it.
        playbackListener?.let { musicController?.removeListener(it) }
        if (isReceiverRegistered){
            BroadcastHelper().unregisterReceiver(this, newAppReceiver)
            isReceiverRegistered = false
        }
        // Drops the activity's reference. The ViewModelProvider store keeps its own.
        model = null
        super.onDestroy()
    }

    override fun onResume() {
        ads.resumeBanner()
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Rebinds after the unbind in onPause. The listener is not added again because
        // playbackListener is already set.
        bindMusicService()
        if (recyclerState != null) {
            // recyclerState is set only in onPause after a null check on recyclerView, so
            // recyclerView is non-null here.
            recyclerView!!.layoutManager!!.onRestoreInstanceState(recyclerState!!)
        }
        if ((musicController?.isRepeat() == true)) {
            syncPlaybackState()
        }
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> onBackPressed()
            R.id.download -> {
                try {
                    // Tries the store's market scheme first. If no app handles it, the catch opens
                    // the web page instead. That second startActivity is not guarded.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${Constants.APP_PACKAGE_NAME}"))
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.stackTrace
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PLAY_STORE_LINK))
                    startActivity(intent)
                }
            }
            R.id.buttonPlayPause -> togglePlayPause()
            R.id.buttonNext -> skipNext()
            R.id.buttonPrevious -> skipPrevious()
        }
    }

    /**
     * Public entry point for the screen setup. Order matters: bindViews must come first, because
     * setupSeekBar uses seekBar and checkPermissions can reach updateSongList, which uses the
     * adapter and progress bar.
     */
    fun initializeScreen() {
        ads.loadAfterClose = true
        AdManager.dismissProgress()
        // Read from the native_ad preferences, defaulting to false. It decides whether
        // onSongsLoaded inserts ads.
        adsReady = getSharedPreferences("native_ad", MODE_PRIVATE).getBoolean("native_ad", false)

        if (!isReceiverRegistered) {
            BroadcastHelper().registerReceiver(this@MusicPlayerActivity, this.newAppReceiver, IntentFilter("NEW_APP_DIALOG_SHOW_BROADCAST"))
            isReceiverRegistered = true
        }
        bindViews()
        setupSeekBar()
        checkPermissions()
        startAudioSetup()
    }

    /**
     * Any failure while configuring the audio route is recorded to Crashlytics and setup carries
     * on.
     */
    private fun startAudioSetup() {
        try {
            configureAudioRoute()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }


    private fun setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Changed only by user drags, so onStopTrackingTouch seeks to the last user-chosen
            // value. A touch that never moves the thumb seeks to the previous value, or to 0 the
            // first time.
            private var progress = 0

            override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                if (fromUser) {
                    progress = prog
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
                // Requires a connected controller; !! throws if the service has never connected.
                musicController!!.seekTo(progress)
            }
        })
    }

    private fun playSong(selectedSong: Song, songList: MutableList<Any>) {
        // The seek bar can be disabled by syncPlaybackState, so choosing a song turns it back on.
        if (!seekBar.isEnabled) seekBar.setEnabled(true)
        try {
            // Exceptions from queueing or playing, including a null controller, are printed and
            // otherwise ignored.
            musicController!!.setQueue(selectedSong, songList)
            musicController!!.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindMusicService() {
        try {
            val intent = Intent(this, MusicService::class.java)
            // Binding with BIND_AUTO_CREATE creates the service if needed. startService then keeps
            // it alive after unbind. serviceBound is set whatever bindService returns.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE)
            serviceBound = true
            startService(intent)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            BroadcastHelper().sendBroadcast(applicationContext, Intent("NEW_APP_DIALOG_SHOW_BROADCAST"))
        }
    }

    private fun unbindMusicService() {
        if (serviceBound!!) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    /**
     * Called only when the controller reports repeat. The seek bar is enabled only while playing,
     * and then the UI is refreshed with newSong true.
     */
    private fun syncPlaybackState() {
        try {
            seekBar.isEnabled =  musicController!!.isPlaying()
            if (musicController != null && musicController!!.isPlaying()) {
                musicController!!.play()
                updateNowPlaying(true, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            BroadcastHelper().sendBroadcast(this, Intent("NEW_APP_DIALOG_SHOW_BROADCAST"))
        }
    }

    /**
     * play starts the media player and schedules the foreground notification. newSong resets
     * progress and the icon and schedules a notification refresh. Title, duration and cover art
     * update in both cases.
     */
    private fun updateNowPlaying(newSong: Boolean, play: Boolean) {
        if (play) {
            val mediaPlayer = musicController!!.getMediaPlayer()
            mediaPlayer?.start()
            // Handler() binds to the current thread's looper. When both flags are set, the two
            // delayed tasks run in the order they were posted.
            Handler().postDelayed({ this.startForegroundNotification() }, 200)
        }

        val song = musicController!!.getCurrentSong()
        songTitle.text = song?.getTitle()
        val duration = song?.getDuration()
        if (seekBar != null) {
            seekBar.max = duration!!
        }

        val path = song.getPath()
        // Loading with the application context ties the request to the app rather than to this
        // activity. placeholder shows while loading, error on failure, and fallback when the album
        // art is null.
        Glide.with(this.applicationContext)
            .load(FileHelper.getAlbumArt(path!!, applicationContext))
            .error(R.mipmap.music_icon_pink)
            .placeholder(R.mipmap.music_icon_yellow)
            .centerCrop()
            .fallback(R.mipmap.music_icon_green)
            .into(this.coverImage)

        if (newSong) {
            seekBar.setProgress(musicController!!.getCurrentPosition())
            refreshPlayIcon()
            Handler().postDelayed({ this.refreshNotification() }, 200)
        }
    }

    /**
     * The notification id is the same one refreshNotification reposts, so the posted notification
     * replaces the foreground one.
     */
    private fun startForegroundNotification() {
        // Below API 31 nothing is started here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            musicService!!.startForeground(MusicService.NOTIFICATION_ID, notificationHelper!!.buildNotification())
        }
    }

    private fun refreshNotification() {
        val service = musicService
        // Acts only when the service reports foreground. It then marks the service as not
        // foreground, so later calls do nothing until that flag is set again.
        if (service!!.isForeground()) {
            // Passing false leaves the notification showing. The notify call with the same id below
            // then updates it in place instead of adding a second one.
            service.stopForeground(false)
            val notificationManager = musicService!!.getNotificationHelper()!!.getNotificationManager()
            notificationManager.notify(MusicService.NOTIFICATION_ID, musicService!!.getNotificationHelper()!!.getBuilder()!!.build())
            musicService!!.setForeground(false)
        }
    }

    private fun refreshPlayIcon() {

        // state 1 is paused: show the play icon, otherwise the pause icon
        val newIconRes = if (musicController!!.getState() != 1) {
            R.mipmap.pause_button
        } else {
            R.mipmap.play_button
        }

        // View.post runs the change on the UI thread, so this works even when a controller
        // callback arrives on another thread.
        playPauseButton.post { this.setPlayPauseImage(newIconRes) }
    }

    private fun setPlayPauseImage(newIconRes: Int) {
        playPauseButton.setImageResource(newIconRes)
    }

    private fun togglePlayPause() {
        try {
            // When something is playing, it pauses. Otherwise only the new-app dialog broadcast is
            // sent and playback is not started.
            if (isPlaying()) {
                musicController!!.pause()
            } else {
                BroadcastHelper().sendBroadcast(applicationContext, Intent("NEW_APP_DIALOG_SHOW_BROADCAST"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            BroadcastHelper().sendBroadcast(applicationContext, Intent("NEW_APP_DIALOG_SHOW_BROADCAST"))
        }
    }

    private fun skipNext() {
        // Skipping is ignored unless something is playing.
        if (isPlaying()) {
            musicController!!.skip()
        }
    }

    private fun skipPrevious() {
        // Going back is ignored unless something is playing.
        if (isPlaying()) {
            musicController!!.previous()
        }
    }

    private fun isPlaying(): Boolean {
        return musicController != null && musicController!!.isPlaying()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.back_button)
        downloadButton = findViewById(R.id.download)
        coverImage = findViewById(R.id.imageViewControl)
        playPauseButton = findViewById(R.id.buttonPlayPause)
        nextButton = findViewById(R.id.buttonNext)
        previousButton = findViewById(R.id.buttonPrevious)
        seekBar = findViewById(R.id.seekBar)
        songTitle = findViewById(R.id.songTitle)
        recyclerView = findViewById(R.id.recyclerView)

        backButton.setOnClickListener(this)
        downloadButton.setOnClickListener(this)
        playPauseButton.setOnClickListener(this)
        nextButton.setOnClickListener(this)
        previousButton.setOnClickListener(this)

        songAdapter = SongAdapter(this@MusicPlayerActivity)
        songAdapter!!.setLongClickListener(this)
        songAdapter?.setSelectionListener(this)
        songAdapter?.setSongClickListener(this)
        recyclerView?.adapter = songAdapter
        recyclerView?.layoutManager = LinearLayoutManager(this@MusicPlayerActivity)
        recyclerView?.setHasFixedSize(true)
        // The starting cache size. updateSongList later raises it to the full list length.
        recyclerView?.setItemViewCacheSize(30)
        recyclerView?.isDrawingCacheEnabled = true
        recyclerView?.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)


        // Restores the scroll position saved before a pause, if any.
        if (recyclerState != null) {
            recyclerView!!.layoutManager!!.onRestoreInstanceState(recyclerState!!)
        }
        // Assigned after the adapter setup, but before any updateSongList call that hides it.
        loadProgressBar = findViewById(R.id.list_load_progressbar)
    }

    private fun updateSongList() {
        // Setting the cache to the full list length keeps every built item view instead of
        // recycling it.
        recyclerView?.setItemViewCacheSize(songs.size)
        songAdapter?.setSongs(songs)
        loadProgressBar.visibility = View.INVISIBLE
    }

    private object Constants {
        const val APP_PACKAGE_NAME: String = "com.example.musicplayer"
        const val PLAY_STORE_LINK: String =
            "https://play.google.com/store/apps/details?id=$APP_PACKAGE_NAME"
        /**
         * Index into PermissionConstants.PERMISSIONS of the one permission checkSelfPermission
         * tests.
         */
        const val PERMISSIONS_INDEX: Int = 0

        /**
         * onRequestPermissionsResult matches the result against this code.
         */
        const val PERMISSIONS_CODE: Int = 1122
    }

    /**
     * configureAudioRoute compares these values with the stored string case-sensitively.
     */
    private object AudioSettings {
        const val PREFS_NAME = "EarphoneApp"
        const val ACTIVE_KEY = "active"
        const val SPEAKER_VALUE = "speaker"
        const val EARPHONE_VALUE = "earphone"
        const val BLUETOOTH_VALUE = "bluetooth"
    }

    private fun configureAudioRoute() {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        val prefs = getSharedPreferences(AudioSettings.PREFS_NAME, MODE_PRIVATE)
        // A missing key gives an empty string. Because equals is called on a nullable String, a
        // null value simply never matches.
        val active = prefs.getString(AudioSettings.ACTIVE_KEY, "")

        // Any value other than earphone or bluetooth routes to the speaker
        when {
            // This first branch catches speaker and every unknown value. For example, an empty
            // string or a differently capitalised earphone routes to the speaker, so the later
            // branches run only for exact earphone or bluetooth.
            active.equals(AudioSettings.SPEAKER_VALUE, ignoreCase = false) ||
                !(active.equals(AudioSettings.EARPHONE_VALUE, ignoreCase = false) ||
                    active.equals(AudioSettings.BLUETOOTH_VALUE, ignoreCase = false)) -> {
                audioManager.isSpeakerphoneOn = true
                audioManager.isWiredHeadsetOn = false
                audioManager.isBluetoothScoOn = false
            }

            active.equals(AudioSettings.EARPHONE_VALUE, ignoreCase = false) -> {
                audioManager.isSpeakerphoneOn = false
                audioManager.isWiredHeadsetOn = true
                audioManager.isBluetoothScoOn = false
            }

            active.equals(AudioSettings.BLUETOOTH_VALUE, ignoreCase = false) -> {
                audioManager.isSpeakerphoneOn = false
                audioManager.isWiredHeadsetOn = false
                audioManager.isBluetoothScoOn = true
            }
        }

        // Set audio mode and max volume
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Flags 0 set the music stream to its maximum without showing the volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)

    }
}

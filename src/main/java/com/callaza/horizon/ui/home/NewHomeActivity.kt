/*
 * Runs the home screen: a ViewPager2 of library pages with a title indicator, and a sliding-up
 * player panel that shows the song held by the bound music service (`service`, from BaseActivity),
 * or, before binding, the song in the HomeViewModel queue. Local UI-update broadcasts reach
 * updateUiReceiver, which animates the song details and calls updateNowPlaying; that method fills
 * both the collapsed bar and the expanded panel and restarts a one-second progress Timer. Touches
 * on the player go through PlayerTouchListener and GestureListener: tap toggles playback, double
 * tap opens the equalizer, fling skips, and long press starts a drag-to-seek that ends on finger
 * up. onCreate must run first because it binds every view field that later code dereferences with
 * `!!`. onStart and onStop register and unregister the receivers, and onStop also saves the repeat
 * and shuffle modes and the queue position.
 */
package com.callaza.horizon.ui.home

import adapters.DialogClickListener
import adapters.HomePagerAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import base.BaseActivity
import base.BuyPremiumClickListener
import base.DurationTextRunnable
import base.OpenSettingsClickListener
import base.ProgressTimerTask
import base.RepeatClickListener
import base.SeekProgressRunnable
import base.ShuffleClickListener
import base.StartupScreenRunnable
import base.StoragePermissionObserver
import billing.AdManager
import billing.BillingManager
import com.callaza.horizon.EqualizerActivity
import com.callaza.horizon.Hints
import com.callaza.horizon.Constants
import com.callaza.horizon.Utility
import com.callaza.horizon.pro.R
import com.callaza.horizon.services.MusicService
import com.callaza.horizon.ui.FolderFragment
import com.callaza.horizon.ui.GenreDetailFragment
import com.callaza.horizon.ui.album.AlbumDetailFragment
import com.callaza.horizon.ui.artist.ArtistDetailFragment
import com.callaza.horizon.views.CircularProgressView
import com.callaza.horizon.views.CustomTextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.viewpagerindicator.TitlePageIndicator
import data.DataRepository
import playback.UiUpdateTypes
import settings.RepeatModes
import settings.ShuffleModes
import java.io.File
import java.util.Timer
import kotlinx.coroutines.launch
import library.AlbumsObserver
import listeners.FoldersObserver
import app.listeners.SongUriObserver
import model.PageItem
import model.PlaybackEvent
import com.callaza.horizon.models.Song
import app.listeners.InterfacePreferenceListener
import observers.ServicePermissionObserver
import app.listeners.EventListener
import pages.PageType
import playlist.ListClickListener
import sync.SyncManager
import transformers.HomePageTransformer
import utils.BitmapLoader
import utils.BlurUtils

/**
 * Main screen activity with ViewModel for state management
 */
class NewHomeActivity : BaseActivity() {

    // UI Components
    var pager: ViewPager2? = null
    /**
     * Built in onCreate only while null and cleared in onDestroy; replacePagerItem and
     * onBackPressed read and edit its `pages` list.
     */
    var pagerAdapter: HomePagerAdapter? = null
    var playButton: ImageView? = null
    var songDetails: LinearLayout? = null
    var songTitle: TextView? = null
    var songArtist: TextView? = null
    var songAlbum: TextView? = null
    var songDuration: TextView? = null
    var musicBarCollapsed: RelativeLayout? = null
    var playPauseImage: ImageView? = null
    var currentPlayingSongTitle: CustomTextView? = null
    var currentPlayingSongAlbum: CustomTextView? = null
    var currentPlayingSongArt: ImageView? = null
    var musicBarExpanded: RelativeLayout? = null
    var musicPlayerTopBar: FrameLayout? = null
    var openSettingsButton: ImageView? = null
    var progressBar: ProgressBar? = null
    /**
     * Holds at most one running timer: updateNowPlaying cancels the previous one before scheduling
     * a new one, and onDestroy cancels the last one.
     */
    var progressTimer: Timer? = null
    var slidingUpPanelLayout: SlidingUpPanelLayout? = null
    /**
     * Set by a long press and cleared on ACTION_UP. While it is set, flings do not skip and
     * horizontal moves seek the player.
     */
    var isSeeking = false
    var circularProgressView: CircularProgressView? = null
    /**
     * Read through RepeatModes.fromPref in onCreate (default pref value 1) and written back
     * through RepeatModes.toPref in onStop; shuffleMode below follows the same path with
     * ShuffleModes.
     */
    var repeatMode = 0
    var shuffleMode = 0
    var bottomAdView: AdView? = null
    /**
     * Main-looper handler created in onCreate; it runs progressUpdater and the seek-time UI
     * runnables.
     */
    var handler: Handler? = null
    var nowPlayingAlbumArt: ImageView? = null
    var nowPlayingAlbumArtBlurred: ImageView? = null
    /**
     * Registered with the system for the audio-becoming-noisy action in onStart and unregistered
     * in onStop.
     */
    var musicIntentReceiver = MusicIntentReceiver()
    /**
     * Registered through LocalBroadcastManager in onStart for the one action tested below, and
     * unregistered in onStop.
     */
    var updateUiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.callaza.impulse.free.UPDATE_UI_ACTION") {
                // A missing extra gives -1, which matches no broadcast id, so updateType falls
                // back to 0 and the broadcast is dropped.
                val updateId = intent.getIntExtra("com.callaza.impulse.UPDATE_UI", -1)
                // Update types are 1-based ids, 0 means no matching type
                val updateType = UiUpdateTypes.all()
                    .firstOrNull { UiUpdateTypes.broadcastId(it) == updateId } ?: 0
                if (updateType == 0) {
                    return
                }
                var resetProgress = false
                // Type 1 slides the details left and resets progress, type 2 slides them right and
                // resets progress, type 3 slides left and keeps the position, type 4 only resets
                // progress, and type 5 only updates the play/pause icons. Every matched type then
                // reaches updateNowPlaying below.
                when (updateType) {
                    1 -> {
                        animateSongDetailsLeft()
                        resetProgress = true
                    }
                    2 -> {
                        // Durations are staggered as 200 ms for art and title, 300 ms for
                        // duration, 400 ms for artist and 500 ms for album. The lines therefore
                        // arrive one after another instead of together.
                        val slideRight = AnimationUtils.loadAnimation(this@NewHomeActivity, R.anim.slide_right)
                        slideRight.duration = 200
                        val slideRightArtist = AnimationUtils.loadAnimation(this@NewHomeActivity, R.anim.slide_right)
                        slideRightArtist.duration = 400
                        val slideRightAlbum = AnimationUtils.loadAnimation(this@NewHomeActivity, R.anim.slide_right)
                        slideRightAlbum.duration = 500
                        val slideRightDuration = AnimationUtils.loadAnimation(this@NewHomeActivity, R.anim.slide_right)
                        slideRightDuration.duration = 300

                        // Art is animated only while it is shown, which depends on the
                        // show-album-art preference applied in updateNowPlaying.
                        if (nowPlayingAlbumArt!!.visibility == View.VISIBLE)
                            nowPlayingAlbumArt!!.startAnimation(slideRight)
                        songTitle!!.startAnimation(slideRight)
                        songArtist!!.startAnimation(slideRightArtist)
                        songAlbum!!.startAnimation(slideRightAlbum)
                        songDuration!!.startAnimation(slideRightDuration)
                        resetProgress = true
                    }
                    3 -> animateSongDetailsLeft()
                    4 -> resetProgress = true
                    5 -> setPlayPauseIcons(if (isMusicPlaying()) 2 else 3)
                }
                // With resetProgress true the progress display restarts at zero. Otherwise
                // updateNowPlaying reads the live position from the service.
                updateNowPlaying(resetProgress)
            }
        }
    }
    /**
     * Posted 100 ms after each onResume. Until the service is bound, it reposts itself every 100
     * ms. Once the service exists it stops reposting and, if storage access is still missing,
     * starts observing permissionLiveData with the shared servicePermissionObserver.
     */
    var progressUpdater: Runnable = object : Runnable {
        override fun run() {
            if (service != null) {
                if (!hasStoragePermission()) {
                    permissionLiveData.observe(this@NewHomeActivity, servicePermissionObserver)
                }
            } else {
                handler!!.postDelayed(this, 100)
            }
        }
    }
    /** One observer for every resume, so waiting for the permission adds it once. */
    val servicePermissionObserver = ServicePermissionObserver(this)
    /**
     * Last song shown by updateNowPlaying; onMusicServiceConnected compares its id with the
     * service's song to decide whether to refresh.
     */
    var currentSong: Song? = null

    /**
     * Keys in mSharedPrefs for the launch counter and the flag that stops the rating dialog from
     * showing again, both used at the end of onCreate.
     */
    val APP_OPEN_COUNT_KEY = "com.callaza.APP_OPEN_COUNT_KEY"
    val RATING_SHOWN = "com.callaza.RATING_SHOWN"
    /**
     * A horizontal drag of this many pixels spans the whole track length while seeking; longer
     * drags are clamped to it.
     */
    val MAX_SEEK_DISTANCE = 600
    /**
     * Moves whose vertical distance from the touch-down point is this many pixels or more are
     * ignored for seeking.
     */
    val VERTICAL_SEEK_THRESHOLD = 50f
    val homeViewModel: HomeViewModel by viewModels()
    /**
     * Last playback event recorded by the view model, or null.
     */
    val playbackState: PlaybackEvent?
        get() = homeViewModel.currentState
    var dataRepository: DataRepository? = null
    var billingManager: BillingManager? = null
    var syncManager: SyncManager? = null

    /**
     * When the service binds, a Play or PlaySong state held in the view model is dispatched again;
     * other states are not replayed. The now-playing views are refreshed without resetting
     * progress only when the service has a song whose id differs from currentSong. A null
     * currentSong counts as different.
     */
    override fun onMusicServiceConnected() {
        val state = playbackState
        if (state is PlaybackEvent.PlaySong || state is PlaybackEvent.Play) {
            homeViewModel.dispatch(state)
        }
        service?.onClientConnected()
        // Detect song change
        if (service?.currentSong != null) {
            if (service?.currentSong?.id != currentSong?.id) {
                updateNowPlaying(false)
            }
        }
    }

    /**
     * Slides the song details to the left
     */
    fun animateSongDetailsLeft() {
        // Art and title share one Animation instance so they move together; the other three views
        // each get their own duration, mirroring the right slide in updateUiReceiver.
        val slideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left)
        slideLeft.duration = 200
        val slideLeftArtist = AnimationUtils.loadAnimation(this, R.anim.slide_left)
        slideLeftArtist.duration = 400
        val slideLeftAlbum = AnimationUtils.loadAnimation(this, R.anim.slide_left)
        slideLeftAlbum.duration = 500
        val slideLeftDuration = AnimationUtils.loadAnimation(this, R.anim.slide_left)
        slideLeftDuration.duration = 300

        if (nowPlayingAlbumArt!!.visibility == View.VISIBLE)
            nowPlayingAlbumArt!!.startAnimation(slideLeft)
        songTitle!!.startAnimation(slideLeft)
        songArtist!!.startAnimation(slideLeftArtist)
        songAlbum!!.startAnimation(slideLeftAlbum)
        songDuration!!.startAnimation(slideLeftDuration)
    }

    /**
     * Gets the current playback position from the musicservice
     *
     * @return the playback position in milli seconds
     */
    fun getCurrentPosition(): Int {
        // Without a bound service the position is 0.
        if (service == null)
            return 0

        // Negative positions are clamped to 0, so the progress and seek arithmetic that uses this
        // value never starts below zero.
        val pos = service?.currentPosition ?: 0
        return if (pos >= 0) {
            pos
        } else 0

    }

    /**
     * Gets the total duration of a track
     *
     * @return Total track duration
     */
    fun getDuration(): Int {
        // Returns the player's duration in milliseconds. It returns 0 when there is no service or
        // when reading it throws, including the NullPointerException from `!!` on a null
        // currentPlayer.
        var duration = 0
        if (service != null) {
            try {
                // The exception is swallowed on purpose, so duration stays 0 and callers get a
                // number instead of a crash.
                duration = service?.currentPlayer!!.duration
            } catch (e: Exception) {

            }

        }

        return duration
    }

    /**
     * Checks if the mediaplayer is playing or not
     *
     * @return True if music is playing, False otherwise
     */
    fun isMusicPlaying(): Boolean {
        // No bound service counts as not playing.
        return service?.isPlaying ?: false
    }

    /**
     * Replaces the first page whose type matches and refreshes only that adapter position. If no
     * page matches, nothing changes; if several match, only the first is replaced.
     */
    fun replacePagerItem(itemClass: PageType, newItem: PageItem) {
        var index = -1
        pagerAdapter!!.pages.indices
            .firstOrNull { pagerAdapter!!.pages[it].type == itemClass }
            ?.let { index = it }
        if (index != -1) {
            pagerAdapter!!.pages[index] = newItem
            pagerAdapter!!.notifyItemChanged(index)
        }
    }

    /**
     * Updates UI elements with song details
     *
     * @param notify Boolean to reset the shown progress
     */
    fun updateNowPlaying(notify: Boolean) {
        // The song comes from the service when one is bound. When there is no service, it comes
        // from the view model.
        val musicService = service
        // Without a service, the view model queue is tried at currentIndex, then allSongs at the
        // same index. If neither holds that index, the method returns before touching any view.
        val song: Song = if (musicService == null) {
            if (homeViewModel.queue.isNotEmpty() && homeViewModel.currentIndex < homeViewModel.queue.size) {
                homeViewModel.queue[homeViewModel.currentIndex]
            } else if (homeViewModel.allSongs.isNotEmpty() && homeViewModel.currentIndex < homeViewModel.allSongs.size) {
                homeViewModel.allSongs[homeViewModel.currentIndex]
            } else {
                return
            }
        } else {
            // A bound service with no current song also leaves the UI unchanged.
            musicService.currentSong ?: return
        }
        currentSong = song
        val songTitle = song.title
        val artistName = song.artist
        val albumName = song.album
        val songLength = song.duration
        // A zero length forces the zero path, which keeps the division below from dividing by
        // zero; notify forces it as well.
        val startAtZero = songLength == 0L || notify
        val currentSongPosition = getCurrentPosition()
        val percent: Int
        val songPosition: Int
        if (startAtZero) {
            songPosition = 0
            percent = 0
        } else {
            // Integer percent. Example: position 90 000 ms in a 180 000 ms song gives 9 000 000 /
            // 180 000 = 50.
            percent = currentSongPosition * 100 / songLength.toInt()
            songPosition = getCurrentPosition()
        }

        // Set the Circle progress view colors
        circularProgressView!!.percent = percent
        circularProgressView!!.fgColorStart = resources.getColor(R.color.white)
        circularProgressView!!.fgColorEnd = resources.getColor(R.color.white)

        // Cancel the timer
        if (progressTimer != null) {
            progressTimer!!.cancel()
            progressTimer!!.purge()
        }

        // Set the SeekBar progress and set the progress text
        val maxSongDuration = songLength.toInt()
        val duration = Utility.makeTimeString(this, songLength)
        val durationText = Utility.makeTimeString(this, songPosition.toLong()) + " / " + duration
        songDuration!!.text = durationText
        // The bar's max is the song length in milliseconds, so its progress and the seek code's
        // startProgress plus seekDelta are in milliseconds too.
        progressBar!!.max = maxSongDuration
        progressBar!!.progress = songPosition

        // A new Timer per call. ProgressTimerTask first runs with no delay and then once per
        // second, and it gets the song length and the already formatted total time.
        progressTimer = Timer()
        progressTimer!!.scheduleAtFixedRate(
            ProgressTimerTask(this, songLength, duration),
            0, 1000
        )

        // Show the song details in the collapsed bar and set the matching play button
        currentPlayingSongTitle!!.text = songTitle
        currentPlayingSongAlbum!!.text = albumName
        // Icon state 2 shows pause while playing and 3 shows play.
        if (isMusicPlaying()) {
            setPlayPauseIcons(2)
        } else {
            setPlayPauseIcons(3)
        }

        // The small art in the collapsed bar is loaded from the album name and art URI, whatever
        // the show-album-art preference says.
        BitmapLoader.loadAlbumArt(this, currentPlayingSongArt!!, song.album, song.albumArt)

        this.songTitle!!.text = songTitle
        songAlbum!!.text = albumName
        songArtist!!.text = artistName

        // Set the background image to albumart or hide it
        val doShowAlbumArt = mSharedPrefs.getBoolean(
            "pref_key_show_album_art", false
        )
        // The preference defaults to false, so both art layers stay hidden until the user turns it
        // on.
        if (doShowAlbumArt) {
            nowPlayingAlbumArt!!.visibility = View.VISIBLE
            nowPlayingAlbumArtBlurred!!.visibility = View.VISIBLE
            if (nowPlayingAlbumArt!!.visibility == View.VISIBLE)
                nowPlayingAlbumArt!!.setImageURI(Uri.parse(song.albumArt))

            // Any failure while loading or blurring, including a null bitmap reaching `!!`, is
            // swallowed. The blurred view then keeps whatever image it already had.
            try {
                var bitmap: Bitmap
                var artPath = ""
                // Get art url
                val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(
                        this
                    )
                // Art lookup order: a path stored in default preferences under the album name,
                // then a directory under APP_DIR_PATH_FOR_ALBUM_ART named after the album, then the song's
                // albumArt URI. Each is decoded at a 150x150 target before blurring.
                artPath =
                    sharedPreferences.getString(song.album, "")!!
                // The directory path is the album art base path with the album name appended
                // directly.
                val directory = File(Constants.APP_DIR_PATH_FOR_ALBUM_ART + song.album)
                bitmap =
                    if (File(artPath).exists()) {
                        imageLoader.loadImageSync(
                            "file://$artPath",
                            ImageSize(150, 150)
                        )
                    } else if (directory.exists()) {
                        imageLoader.loadImageSync(
                            "file://" + directory.absolutePath,
                            ImageSize(150, 150)
                        )
                    } else {
                        imageLoader.loadImageSync(
                            song.albumArt,
                            ImageSize(150, 150)
                        )
                    }

                // BlurUtils.active is raised only around the blur call.
                BlurUtils.active = true
                bitmap = BlurUtils.blur(this, bitmap)!!
                BlurUtils.active = false
                // Only a successfully blurred bitmap reaches the background view.
                nowPlayingAlbumArtBlurred!!.setImageBitmap(bitmap)
            } catch (e: Exception) {
            }
        } else {
            // Hiding the art also drops both drawables, so the bitmaps are no longer held by the
            // views.
            nowPlayingAlbumArt!!.setImageDrawable(null)
            nowPlayingAlbumArt!!.visibility = View.GONE
            nowPlayingAlbumArtBlurred!!.setImageDrawable(null)
            nowPlayingAlbumArtBlurred!!.visibility = View.GONE
        }
    }

    /**
     * Toggle the Play Pause button depending on whether the media player is playing or not
     *
     * @param state the state of the play button, 2 shows the pause icons
     */
    fun setPlayPauseIcons(state: Int) {
        // Values 1, 3 and 4 show play icons and 2 shows pause icons on both the expanded button
        // and the collapsed bar; any other value changes nothing.
        when (state) {
            1, 3, 4 -> {
                playButton!!.setImageResource(R.drawable.play_button)
                playPauseImage!!.setImageResource(R.drawable.play_button_new)
            }
            2 ->{
                playButton!!.setImageResource(R.drawable.pause_button)
                playPauseImage!!.setImageResource(R.drawable.pause_new)
            }
        }
    }

    /**
     * Plays a track if the mediaplayer is not playing and pauses if music is playing
     *
     *
     * Also sets the proper UI elements
     */
    fun togglePlayback() {
        // The icon changes right away, before the service reacts. Without a service isMusicPlaying
        // is false, so this path always dispatches Play.
        if (isMusicPlaying()) {
            setPlayPauseIcons(3)
            homeViewModel.dispatch(PlaybackEvent.Pause())
        } else {
            setPlayPauseIcons(2)
            homeViewModel.dispatch(PlaybackEvent.Play())
        }
    }

    /**
     * Posts the seek progress to the UI thread
     *
     * @param waveformProgress The progress in percent
     */
    fun postSeekProgress(waveformProgress: Float) {
         // Posting through the main handler lets callers on other threads update the view;
         // SeekProgressRunnable receives the percent value.
         handler!!.post(
            SeekProgressRunnable(this, waveformProgress)
        )
    }

    inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            detector.scaleFactor
            return false
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
        }
    }

    /**
     * Class for detecting gestures
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Both thresholds come from ViewConfiguration and are scaled for the screen density: the
         * paging touch slop is the minimum horizontal travel and the minimum fling velocity is the
         * minimum speed for a skip.
         */
        private val mSwipeThreshold: Int = ViewConfiguration.get(this@NewHomeActivity).scaledPagingTouchSlop
        private val mVelocityThreshold = ViewConfiguration.get(this@NewHomeActivity).scaledMinimumFlingVelocity

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            // event.y is measured from the top of the touched player layout, so taps within its
            // top 130 pixels do not toggle playback.
            if (event.y > 130) {
                togglePlayback()
            }
            return super.onSingleTapConfirmed(event)
        }

        /**
         * The same 130-pixel rule applies; a double tap lower down opens EqualizerActivity with a
         * custom slide transition.
         */
        override fun onDoubleTap(event: MotionEvent): Boolean {
            val intent: Intent
            if (event.y > 130) {
                intent = Intent(this@NewHomeActivity, EqualizerActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.right_to_left_transition, R.anim.left_to_right_transition)
            }
            return super.onDoubleTap(event)
        }

        /**
         * Starts seek mode, which PlayerTouchListener's ACTION_MOVE branch acts on and ACTION_UP
         * ends.
         */
        override fun onLongPress(event: MotionEvent) {
            isSeeking = true
            circularProgressView!!.bringToFront()
            // The circular view is raised and brought to 0.8 opacity while seeking; ACTION_UP and
            // ACTION_CANCEL set it back to 0.4.
            circularProgressView!!.alpha = .8f
            songDuration!!.typeface = BitmapLoader.getTypeface(this@NewHomeActivity, true)
            // Scale the duration
            val scale = ScaleAnimation(
                1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f)
            // The duration text grows from 1 to 1.5 around its centre. fillAfter keeps it enlarged
            // until ACTION_UP runs the reverse animation.
            val setScaleAnimation = AnimationSet(true)
            setScaleAnimation.addAnimation(scale)
            setScaleAnimation.fillAfter = true
            setScaleAnimation.duration = 300
            songDuration!!.startAnimation(setScaleAnimation)

            // When the player is active, the volume fades out from 1 on the service's handler;
            // ACTION_UP fades it back in from 0.15.
            if (service != null && service?.isPlayerActive()!!) {
                service?.outgoingVolume = 1f
                service?.handler!!.post(service!!.fadeOutShortRunnable)
            }
            super.onLongPress(event)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // The API types the down event as nullable; without it no distance can be measured, so
            // the fling is ignored.
            if (e1 == null) return false
            var result = false
            // A right-to-left swipe skips to the next song and a left-to-right swipe skips to the
            // previous one. Both need the paging slop and the minimum fling speed, and neither
            // acts while seeking. Example: with a 16 px slop, moving from x 400 to x 200 gives 200
            // > 16, so it skips to the next song. Every branch returns false.
            if (e1.x - e2.x > mSwipeThreshold && Math.abs(velocityX) > mVelocityThreshold) {
                if (!isSeeking) {
                    setPlayPauseIcons(2)
                    service?.skipToNext()
                    result = false
                }
            } else if (e2.x - e1.x > mSwipeThreshold && Math.abs(velocityX) > mVelocityThreshold) {
                if (!isSeeking) {
                    setPlayPauseIcons(2)
                    service?.skipToPrevious()
                }
            }

            return result
        }
    }

    /**
     * Touch listener for the player.
     */
    private inner class PlayerTouchListener : View.OnTouchListener {
        /**
         * Attached to the whole player layout in onCreate. Each event goes to the gesture detector
         * first, so taps, long press and flings fire; the listener then handles seeking and
         * consumes every event.
         */
        private val gestureDetector: GestureDetector
        private val scaleGestureDetector: ScaleGestureDetector
        private val touchSlop: Int = ViewConfiguration.get(this@NewHomeActivity).scaledTouchSlop
        private val startPoint: Point = Point()
        private var startPercent: Float = 0.toFloat()
        private var startProgress: Int = 0
        private var startPosition: Int = 0

        init {
            gestureDetector = GestureDetector(this@NewHomeActivity, GestureListener())
            scaleGestureDetector = ScaleGestureDetector(this@NewHomeActivity, ScaleListener())
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // While a fragment tagged "FRAGMENT_TAG" is shown, player touches are consumed without
            // any effect; onBackPressed checks the same tag.
            if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG") != null) {
                return true
            }
            // Pass the events to the gesture detector
            gestureDetector.onTouchEvent(event)
            // ACTION_DOWN records the x and y point and the percent, progress and position at that
            // moment, so each move is measured from these values rather than from the last move.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startPoint.x = Math.round(event.x)
                    startPercent = circularProgressView!!.percent.toFloat()
                    startProgress = progressBar!!.progress
                    startPosition = getCurrentPosition()
                    startPoint.y = event.y.toInt()
                }

                // A move acts only after the horizontal travel passes the touch slop and the
                // vertical drift stays under VERTICAL_SEEK_THRESHOLD, and only in seek mode.
                MotionEvent.ACTION_MOVE -> if (Math.abs(startPoint.x - event.x) > touchSlop) {
                    val vertDist = Math.abs(startPoint.y - event.y)
                    if (vertDist < VERTICAL_SEEK_THRESHOLD) {
                        if (isSeeking) {
                            //Get The position of touch
                            var deltaX = (Math.round(event.x) - startPoint.x).toFloat()
                            // Move position should not exceed 600 pixels
                            if (Math.abs(deltaX) > MAX_SEEK_DISTANCE) {
                                deltaX = (if (deltaX > 0) MAX_SEEK_DISTANCE else -MAX_SEEK_DISTANCE).toFloat()
                            }
                            // Get total duration
                            val maxPosition = getDuration().toLong()
                            // Scale the distance to the track duration
                            val seekDelta = deltaX * maxPosition.toFloat() / MAX_SEEK_DISTANCE
                            // Example: a 240 000 ms track dragged 300 px gives 300 * 240 000 / 600
                            // = 120 000 ms; starting from 30 000 ms the new position is 150 000
                            // ms.
                            var newPosition = Math.round(seekDelta) + startPosition
                            val durationText = Utility.makeTimeString(this@NewHomeActivity, newPosition.toLong()) +
                                    " / " + Utility.makeTimeString(this@NewHomeActivity, maxPosition)
                            // A target at or past the end leaves player and views untouched.
                            // Otherwise the target is raised to at least 100 ms and capped at the
                            // duration.
                            if (newPosition.toLong() < maxPosition) {
                                if (newPosition <= 100) newPosition = 100
                                if (newPosition > getDuration()) newPosition = getDuration()
                                service?.let {
                                    // An IllegalStateException from a player in the wrong state is
                                    // swallowed, and the views still update.
                                    try {
                                        it.currentPlayer!!.seekTo(newPosition)
                                    } catch (e: IllegalStateException) {
                                    }
                                }

                                // The progress bar moves by the same milliseconds from its
                                // touch-down value.
                                progressBar!!.progress = Math.round(startProgress + seekDelta)
                                // Example: starting at 12.5 percent with seekDelta 120 000 of 240
                                // 000 ms gives 12.5 + 50 = 62.5 percent.
                                val waveformProgress = startPercent + seekDelta * 100 / maxPosition
                                // At zero or below, only the seek progress is posted, as 0, and
                                // the duration text is not updated.
                                if (waveformProgress > 0.0f) {
                                    handler!!.post(
                                        DurationTextRunnable(this@NewHomeActivity,
                                            durationText
                                        )
                                    )
                                    postSeekProgress(waveformProgress)
                                } else {
                                    postSeekProgress(0f)
                                }
                            }
                        }
                    }
                }

                MotionEvent.ACTION_UP -> {
                    // Ending a seek restores the normal typeface and size. The volume fades back
                    // in only if the player is active, and onSeekFinished is then called whenever
                    // a service is bound.
                    if (isSeeking) {
                        isSeeking = false
                        songDuration!!.typeface = BitmapLoader.getTypeface(this@NewHomeActivity, false)
                        // Scale the duration
                        val scale = ScaleAnimation(
                            1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, .5f,
                            Animation.RELATIVE_TO_SELF, .5f)
                        val setScaleAnimation = AnimationSet(true)
                        setScaleAnimation.addAnimation(scale)
                        setScaleAnimation.fillAfter = true
                        setScaleAnimation.duration = 300
                        songDuration!!.startAnimation(setScaleAnimation)
                        if (service != null) {
                            if (service?.isPlayerActive()!!) {
                                service?.volumeIn = 0.15f
                                service?.handler!!.post(service!!.fadeInShortRunnable)
                            }
                            service!!.onSeekFinished()
                        }
                    }
                    // The circular view returns to 0.4 opacity on every finger up, seeking or not.
                    circularProgressView!!.alpha = .4f
                }

                MotionEvent.ACTION_CANCEL -> circularProgressView!!.alpha = .4f
            }
            return true
        }
    }

    override fun onBackPressed() {
        // A shown "FRAGMENT_TAG" fragment takes the back press first. Next, an expanded panel is
        // collapsed. Only after that are page-specific rules applied.
        if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG") != null) {
            onBackPressedDispatcher.onBackPressed()
            return
        } else {
            if (slidingUpPanelLayout!!.panelState === SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingUpPanelLayout!!.panelState =
                    SlidingUpPanelLayout.PanelState.COLLAPSED
            } else {
                val position = pager!!.currentItem
                val fm = supportFragmentManager

                // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, so
                // this finds the fragment for the current page.
                val f = fm.findFragmentByTag("f" +  pagerAdapter!!.getItemId(position))

                // Pages 2, 1 and 0 hand the back press to the album, artist or genre detail
                // fragment when that detail page is present; otherwise the task moves to the
                // background instead of finishing.
                if (pager != null && pager!!.currentItem == 2) {
                    if (pagerAdapter!!.containsPage(PageType.ALBUM_DETAIL))
                        (f as AlbumDetailFragment).backpressed()
                    else
                        moveTaskToBack(false)

                } else if (pager != null && pager!!.currentItem == 1) {
                    if (pagerAdapter!!.containsPage(PageType.ARTISTS_DETAIL))
                        (f as ArtistDetailFragment).backpressed()
                    else
                        moveTaskToBack(false)

                } else if (pager != null && pager!!.currentItem == 5) {
                    // On page 5 the folder fragment handles back. Any exception, including a
                    // failed cast, jumps smoothly to page 3 instead.
                    try {
                        (f as FolderFragment).onBackPressed()
                    } catch (e: Exception) {
                        pager!!.setCurrentItem(3, true)
                    }

                } else if (pager != null && pager!!.currentItem == 0) {
                    if (pagerAdapter!!.containsPage(PageType.GENRE_DETAIL))
                        (f as GenreDetailFragment).backpressed()
                    else
                        moveTaskToBack(false)

                } else {
                    // Other pages send the task to the background, so the activity keeps running.
                    moveTaskToBack(false)
                }
            }
        }
    }

    /**
     * Receiver that pauses player when headphones are disconnected
     */
    class MusicIntentReceiver : BroadcastReceiver() {
        /**
         * When audio is about to become noisy, a pause request goes out as a local broadcast; this
         * receiver does not pause anything itself.
         */
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action == android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                val pause = Intent("com.callaza.PAUSE_PLAYER")
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(pause)
            }
        }
    }

    /**
     * Listens when the player panel is sliding
     */
    inner class SlidingPanelListener : SlidingUpPanelLayout.SimplePanelSlideListener() {

        /**
         * The bars swap only past 0.9 or below 0.1, and nothing changes in between. The visibility
         * checks make each swap happen once per crossing, not on every slide event.
         */
        override fun onPanelSlide(panel: View, slideOffset: Float) {
            if (slideOffset.toDouble() > 0.9) {
                if (musicBarCollapsed!!.visibility == View.VISIBLE) {
                    musicBarCollapsed!!.visibility = View.GONE
                    musicBarExpanded!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.INVISIBLE
                }
            } else if (slideOffset.toDouble() < 0.1) {
                if (musicBarExpanded!!.visibility == View.VISIBLE) {
                    musicBarExpanded!!.visibility = View.GONE
                    musicBarCollapsed!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.VISIBLE
                }
            }
        }

        override fun onPanelExpanded(panel: View) {
            val interpolator = BounceInterpolator()

            musicPlayerTopBar!!.animate().setInterpolator(interpolator).setDuration(500)
                .translationYBy(0f).start()
        }

        override fun onPanelCollapsed(panel: View) {
            // The top bar's background is cleared each time the panel collapses.
            musicPlayerTopBar!!.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Called when activity is created
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The first-run flag lives in a preferences file named after the package, separate from
        // mSharedPrefs.
        val sharedPref = getSharedPreferences(packageName, 0)
        // Checks if activity is run for the first time
        val isFirstRun = sharedPref.getBoolean("isFirstRun", true)
        // The flag is written false before the hints screen starts, so the hints show only on the
        // first launch.
        if (isFirstRun) {
            // Hide First Run Keys
            sharedPref.edit().putBoolean("isFirstRun", false).apply()
            val startAppHints = Intent(this, Hints::class.java)
            startAppHints.putExtra("appStart", true)
            startActivity(startAppHints)

        }
        if(!homeViewModel.isPremium() && "pro" == "free"){
            MobileAds.initialize(this) {}
            val u = homeViewModel.isPremium()
            homeViewModel.adManager = AdManager(u)
        }
        //Now initialize our library for IAB BillingClient
        val t = lifecycleScope
        // The purchase callback stores its boolean under PURCHASE_KEY in the view model's
        // preferences. The connection started below is ended in onDestroy.
        billingManager = BillingManager(t, this){ v ->
            homeViewModel.prefsRepository.prefs.edit().putBoolean("PURCHASE_KEY", v).apply()
        }
        //Start connection for billing
        billingManager!!.startConnection()
        homeViewModel.initialize()
        dataRepository = DataRepository(this)
        // dataRepository was just assigned, so this local copy is non-null for SyncManager.
        val dataRepository1 = dataRepository ?: throw NullPointerException("dataRepository")
        syncManager = SyncManager(this, dataRepository1)
        val mountPath = Environment.getExternalStorageDirectory()
            .toString()
        // Sync the library now if storage access is granted, otherwise once it is
        if(!hasStoragePermission())
            permissionLiveData.observe(this, StoragePermissionObserver(this, mountPath))
        else {
            // lifecycleScope runs on the main dispatcher and is cancelled on destroy. After the
            // sync, the callback reloads the view model and loads the library, and then the folder
            // scan result is published.
            lifecycleScope.launch {
                syncManager!!.syncLibrary {
                    homeViewModel.reload()
                    homeViewModel.loadLibrary(DataLoadedCallback(this@NewHomeActivity))
                }
                // Setting LiveData.value must happen on the main thread, which this coroutine's
                // dispatcher provides.
                homeViewModel.foldersLiveData.value = syncManager!!.scanFolders(mountPath)
            }
        }
        // These observers are bound to the activity lifecycle, so they receive updates only while
        // it is started and are removed on destroy.
        homeViewModel.recentlyPlayed.observe(this, InterfacePreferenceListener(this, 2))
        homeViewModel.songList.observe(this, EventListener(this))
        homeViewModel.albumsLiveData.observe(this, AlbumsObserver(this))
        homeViewModel.foldersLiveData.observe(this, FoldersObserver(this))
        homeViewModel.serviceLiveData.observe(this, SongUriObserver(this))
        // The handler must exist before onResume posts progressUpdater and before any seek gesture
        // posts UI runnables.
        handler = Handler(Looper.getMainLooper())
        val buyPremium = findViewById<ImageView>(R.id.buy_premium)
        buyPremium.visibility = if(homeViewModel.isPremium() || "pro" == "pro") View.GONE else View.VISIBLE
        buyPremium.setOnClickListener(BuyPremiumClickListener(this))
        backgroundImage = findViewById(R.id.background_image_main_screen)
        imageLoader = ImageLoader.getInstance()
        nowPlayingAlbumArt = findViewById<View>(R.id.now_playing_album_art) as ImageView
        nowPlayingAlbumArtBlurred = findViewById<View>(R.id.blurred_album_art) as ImageView
        // Missing preferences default to pref value 1 before conversion.
        repeatMode =
            RepeatModes.fromPref(mSharedPrefs.getInt("pref_repeat", 1))
        shuffleMode =
            ShuffleModes.fromPref(mSharedPrefs.getInt("pref_shuffle", 1))
        bottomAdView = findViewById(R.id.bottom_adView)
        val adManager = homeViewModel.adManager
        // An ad is loaded only when the view model already holds an AdManager.
        if (adManager != null)
            adManager.loadAd(bottomAdView!!)
        pager = findViewById<View>(R.id.pager) as ViewPager2
        // The adapter, transformer and indicator are set up only when no adapter exists yet.
        if (pagerAdapter == null) {
            val pageIndicator =
                findViewById<View>(R.id.viewpager_titles) as TitlePageIndicator

            pagerAdapter = HomePagerAdapter(this)
            pager!!.adapter = pagerAdapter
            pager!!.setPageTransformer(HomePageTransformer())
            // The startup page is stored as a string and defaults to "3". Posting runs
            // StartupScreenRunnable on a later main-thread message, after the adapter is attached.
            val currentItem = mSharedPrefs.getString("pref_key_startup_screen", "3")
            pager?.post(
                StartupScreenRunnable(this, currentItem)
            )

            pageIndicator.setTextSize(resources.getDimension(R.dimen.title_indicator_text_size))
            pageIndicator.setTypeface(
                Typeface.createFromAsset(
                    assets,
                    "fonts/JosefinSans.ttf"
                )
            )
            // The title indicator follows the pager's page changes.
            pageIndicator.setViewPager2(pager!!)
        }
        slidingUpPanelLayout = findViewById(R.id.sliding_layout)
        slidingUpPanelLayout!!.setPanelSlideListener(SlidingPanelListener())
        slidingUpPanelLayout!!.setParalaxOffset(50)
        val bottomLayoutItem = findViewById<View>(R.id.music_player_layout)
        // Sliding player bars
        musicBarCollapsed = findViewById(R.id.music_player_bar_collapsed)
        musicBarExpanded = findViewById(R.id.music_player_bar_expanded)

        // The player controls are looked up inside the music player layout, not the whole content
        // view.
        playButton = bottomLayoutItem.findViewById(R.id.play_button)
        musicPlayerTopBar = bottomLayoutItem.findViewById(R.id.music_player_top_bar) as FrameLayout

        val repeatIcon = bottomLayoutItem.findViewById<ImageView>(R.id.repeat_icon)
        val listIcon = bottomLayoutItem.findViewById<ImageView>(R.id.list_icon)
        val shuffleIcon = bottomLayoutItem.findViewById<ImageView>(R.id.shuffle_icon)
        songDetails = bottomLayoutItem.findViewById(R.id.player_song_details)
        songTitle = songDetails!!.findViewById<View>(R.id.player_song_title) as TextView
        songDuration = songDetails!!.findViewById<View>(R.id.player_song_duration) as TextView
        songArtist = songDetails!!.findViewById<View>(R.id.player_song_artist) as TextView
        songAlbum = songDetails!!.findViewById<View>(R.id.player_song_album) as TextView
        openSettingsButton = bottomLayoutItem.findViewById<View>(R.id.open_options) as ImageView

        // Set the opacity for shuffle, 2 means shuffle is on
        if (shuffleMode == 2) {
            shuffleIcon.alpha = 1.0f
        } else {
            shuffleIcon.alpha = 0.3f
        }

        // The listener gets the icon so it can change the icon's look when shuffle is toggled.
        shuffleIcon.setOnClickListener(ShuffleClickListener(this, shuffleIcon))

        // Set the icon for repeat: 1 off, 2 repeat one, 3 repeat all
        if (repeatMode == 1) {
            repeatIcon.alpha = 0.3f
        } else if (repeatMode == 2) {
            repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_white_36dp))
            repeatIcon.contentDescription = getString(R.string.repeat_all_description)
        } else if (repeatMode == 3) {
            repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_white_36dp))
            repeatIcon.alpha = 1f
            repeatIcon.contentDescription = getString(R.string.repeat_off_description)
        }
        // The repeat listener likewise gets the icon it updates.
        repeatIcon.setOnClickListener(RepeatClickListener(this, repeatIcon))

        listIcon.setOnClickListener(ListClickListener(this, 1))

        // One touch listener covers the whole player layout, which drives tap, double tap, fling
        // and drag-to-seek.
        bottomLayoutItem.setOnTouchListener(PlayerTouchListener())
        openSettingsButton!!.setOnClickListener(OpenSettingsClickListener(this))
        musicBarCollapsed!!.let {
            currentPlayingSongTitle = it.findViewById<View>(
                R.id.current_playing_title
            ) as CustomTextView
            currentPlayingSongTitle!!.isSelected = true
            currentPlayingSongAlbum = it.findViewById<View>(
                R.id.current_playing_album
            ) as CustomTextView
            playPauseImage = it.findViewById<View>(R.id.play_pause_button) as ImageView
            currentPlayingSongArt = it.findViewById<View>(R.id.song_art) as ImageView
        }
        // The collapsed bar's button toggles playback the same way a tap on the player does.
        playPauseImage!!.setOnClickListener { togglePlayback() }
        progressBar = findViewById(R.id.progress_bar)
        circularProgressView = findViewById<View>(R.id.circular_progress_view) as CircularProgressView

        // Show apprating dialog
        val appOpenCount = mSharedPrefs.getInt(APP_OPEN_COUNT_KEY, 0)
        val doNotShowRating = mSharedPrefs.getBoolean(RATING_SHOWN, false)
        // Ask for a rating once, on the tenth launch
        val nCount = appOpenCount + 1
        // The counter stops being written once it reaches 10. Example: a stored 9 gives nCount 10,
        // which is saved and shows the dialog. Every later launch computes 11 and saves nothing,
        // so the dialog never comes up again.
        if (nCount <= 10) {
            mSharedPrefs.edit().putInt(APP_OPEN_COUNT_KEY, nCount)
                .apply()
        }
        if (nCount == 10 && !doNotShowRating) {
            // The flag is saved before the dialog shows, so the rating prompt appears at most once
            // even if it is dismissed.
            mSharedPrefs.edit().putBoolean(RATING_SHOWN, true).apply()
            val alertDialog = AlertDialog.Builder(this).create()
            val dialogLayout = layoutInflater.inflate(R.layout.ask_rating, null)

            val noButton = dialogLayout.findViewById<View>(R.id.no_response) as CustomTextView
            val sureButton = dialogLayout.findViewById<View>(R.id.sure_response) as CustomTextView

            alertDialog.setView(dialogLayout)

            noButton.setOnClickListener { alertDialog.dismiss() }

            // The positive answer goes to DialogClickListener with id 1 and the dialog, which it
            // can dismiss.
            sureButton.setOnClickListener(DialogClickListener(this, alertDialog, 1))
            alertDialog.window!!.setBackgroundDrawableResource(R.drawable.grad5)
            alertDialog.show()
        }

    }

    /**
     * A service that is still playing is left running. One that is idle is stopped along with the
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (service != null) {
            if (!service!!.isPlaying)
                service?.stopSelf()
        }
        pagerAdapter = null
        pager = null
        if (progressTimer != null) {
            progressTimer!!.cancel()
            progressTimer!!.purge()
        }
        // The billing connection started in onCreate is closed here.
        billingManager!!.billingClient.endConnection()
    }

    override fun onResume() {
        super.onResume()
        // If the sliding panel is previously expanded, show it expanded
        if (slidingUpPanelLayout!!.panelState === SlidingUpPanelLayout.PanelState.EXPANDED) {
            musicBarCollapsed!!.visibility = View.GONE
            musicBarExpanded!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.INVISIBLE
        }
        // Each resume restarts the wait for the service described at progressUpdater.
        handler!!.postDelayed(progressUpdater, 100)
    }

    override fun onStart() {
        super.onStart()
        // Registrations made here are matched one for one by the unregistrations in onStop.
        val uiUpdateFilter = IntentFilter()
        uiUpdateFilter.addAction("com.callaza.impulse.free.UPDATE_UI_ACTION")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateUiReceiver, uiUpdateFilter)
        // The noisy-audio action is a system broadcast, so this receiver is registered with the
        // context, not LocalBroadcastManager.
        val filter = IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(musicIntentReceiver, filter)
    }

    override fun onStop() {
        // Without a service, queue position 0 is saved. The modes are converted back with toPref
        // so onCreate's fromPref reads them correctly.
        homeViewModel.saveQueuePosition(service?.currentIndex ?: 0)
        mSharedPrefs.edit()
            .putInt("pref_repeat", RepeatModes.toPref(repeatMode)).apply()
        mSharedPrefs.edit()
            .putInt("pref_shuffle", ShuffleModes.toPref(shuffleMode)).apply()
        // Both receivers are removed before super.onStop, which mirrors their registration after
        // super.onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateUiReceiver)
        unregisterReceiver(musicIntentReceiver)
        super.onStop()
    }
}

/*
 * Plays a song list through three MediaPlayers that take turns as the current, next and previous
 * track, so a skip can switch or crossfade to a player that is already prepared. Fades,
 * crossfades, ducking and the end-of-track check are Runnables that reschedule themselves on one
 * main-looper Handler and share volumeIn and outgoingVolume, so cancelScheduledTasks stops them
 * all together. Session callbacks, broadcasts, notification actions, widget intents and shake or
 * hand-wave gestures all end in skipToNext, skipToPrevious, togglePlayback or resumePlayback.
 * State changes pass through setPlaybackState, which refreshes the session metadata and the
 * notification. onCreate must run first, because most members dereference what it creates with !!.
 */
package com.callaza.horizon.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.graphics.drawable.IconCompat

import androidx.localbroadcastmanager.content.LocalBroadcastManager as LocalBroadcaster

import com.callaza.horizon.Constants
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.NewHomeActivity
import com.squareup.seismic.ShakeDetector

import gesture.HandWaveDetector

import helpers.AudioFocusState
import helpers.EqualizerController
import helpers.NotificationHelper

import androidx.core.app.NotificationCompat.Action as NotificationAction
import androidx.core.app.NotificationCompat.Builder as NotificationBuilder

import playback.DoubleWaveTask
import playback.MediaSessionCallback
import playback.PlayerACompletionListener
import playback.PlayerBCompletionListener
import playback.PlayerCCompletionListener
import playback.UiUpdateTypes
import playback.WaveTimeoutTask
import playback.WidgetCommandTask

import settings.RepeatModes
import settings.ShuffleModes

import androidx.media.app.NotificationCompat.MediaStyle as MediaNotificationStyle

import utils.BitmapLoader
import utils.BlurUtils

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Random

/**
 * Acts as the audio focus listener passed to requestAudioFocus in onCreate. The players get the
 * completion listeners set in preparePlayerA, preparePlayerB and preparePlayerC.
 */
class MusicService : Service(), MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /** Playlist used for playback.  */
    val playlist: MutableList<Song> = ArrayList()

    /** Currently playing song.  */
    @JvmField
    var currentIndex = 0

    /** Next song in queue.  */
    var nextIndex = 0

    /** Previous song in queue.  */
    var previousIndex = 0

    /** Handler for ducking, fading and crossfading. */
    var handler: Handler? = null

    /** Volume of incoming track.  */
    var volumeIn = 0f

    /** Volume set by the user.  */
    var volume = 0f

    /** Current crossfade length in ms.  */
    var crossfadeLength = 0

    /**
     * Holds the focus and ducking values (hasFocus, isDucking, the current, target and saved
     * stream volumes, and the step sizes). onAudioFocusChange and the duck and restore runnables
     * share it, and onCreate creates it.
     */
    var audioFocusState: AudioFocusState? = null
    var audioManager: AudioManager? = null
    /**
     * Default preferences, assigned in onCreate. The crossfade, fade and shake properties read it
     * on every access, so a changed setting takes effect on the next fade or skip without
     * restarting the service.
     */
    lateinit var mSharedPreferences: SharedPreferences
    var notificationManager: NotificationManager? = null
        private set

    /** Whether the service currently runs in the foreground.  */
    @JvmField
    var isForeground = false

    /** Media players used for gapless playback and crossfading.  */
    var playerA: MediaPlayer? = null
    var playerB: MediaPlayer? = null
    var playerC: MediaPlayer? = null
    /**
     * Names the current player: 1 is playerA, 2 is playerB and any other value is playerC. The
     * next player is one step forward in A, B, C, then back to A, and the previous player is one
     * step back, as getNextPlayer, currentPlayer and crossfadeNextRunnable map it.
     */
    var currentPlayerIndex = 1

    /** Helpers for shuffling and repeating.  */
    var shuffleIndex = 0
    /**
     * Read from preferences in onCreate. The value 2 makes setCurrentIndex, skipToNext and
     * skipToPrevious walk shuffleOrder through shuffleIndex.
     */
    var shuffleMode = 0
    /**
     * The value 2 makes initPlayers and each preparePlayer method set the players looping, and it
     * stops autoAdvanceRunnable from fading to the next song.
     */
    var repeatMode = 0
    /**
     * Posted by positionChecker once the current song is within crossfadeLength of its end, with
     * volumeIn at 0 and outgoingVolume at 1. Each 100 ms tick raises the next player and lowers
     * the current one by the same step.
     */
    var autoAdvanceRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                // Runs only when repeat mode is not 2 and there is a later song in the list, and
                // posts itself again until the incoming volume reaches 1. Otherwise it returns
                // without posting itself again.
                if (repeatMode != 2 /*Repeat*/) {
                    if (playlist.size > currentIndex + 1) {
                        val nextPlayer: MediaPlayer?
                        val currentPlayer: MediaPlayer?
                        nextPlayer = getNextPlayer()
                        // Refers to the class property, which is resolved from currentPlayerIndex
                        // on every read rather than cached.
                        currentPlayer = this@MusicService.currentPlayer
                        nextPlayer!!.setVolume(volumeIn, volumeIn) // increase volume
                        currentPlayer!!.setVolume(outgoingVolume, outgoingVolume) // decrease volume
                        if (!nextPlayer.isPlaying) {
                            startPlayer(nextPlayer)
                        }
                        // The step is 1 divided by crossfadeLength in 100 ms units. With 4000 ms
                        // the step is 1/40, so about 40 ticks of 100 ms bring volumeIn from 0 to
                        // 1, which roughly matches crossfadeLength.
                        volumeIn += 1f / (crossfadeLength / 100F)
                        outgoingVolume -= 1f / (crossfadeLength / 100F)
                        if (volumeIn < 1) handler!!.postDelayed(this, 100)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** whether MediaPlayers must be (re-)prepared and started */
    var needsPrepare = true

    /** Handles running before/after crossfading songs.  */
    var crossfadeInProgress = false
    /**
     * Manual crossfade to the next song, posted by skipToNext with volumeIn at 0 and
     * outgoingVolume at 1. crossfadeInProgress stays true while it runs, so a second skip or a
     * resume during the fade takes the prepare-from-scratch path instead of stacking another fade.
     */
    var crossfadeInRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                crossfadeInProgress = true
                // Read from preferences on every tick, so a setting changed mid-fade alters the
                // remaining step size.
                val duration: Int = crossfadeDuration
                val currentPlayer: MediaPlayer?
                val nextPlayer: MediaPlayer?

                nextPlayer = getNextPlayer()
                currentPlayer = this@MusicService.currentPlayer

                // Set volumes appropriately for crossfading
                nextPlayer!!.setVolume(volumeIn, volumeIn) // Increase volume
                currentPlayer!!.setVolume(outgoingVolume, outgoingVolume) // Decrease volume
                if (!nextPlayer.isPlaying) startPlayer(nextPlayer)
                // With the default short fade of 600 ms the step is 1/(600/50) = 1/12. About 12
                // ticks of 50 ms, roughly 600 ms, pass before volumeIn reaches 1.
                volumeIn += 1f / (duration / 50f)
                outgoingVolume -= 1f / (duration / 50f)
                // Once the incoming player is at full volume, startNextPlayer moves
                // currentPlayerIndex to it and prepares its neighbours. The two volumes are then
                // reset for the next fade.
                if (volumeIn < 1) handler!!.postDelayed(this, 50) else {
                    crossfadeInProgress = false
                    startNextPlayer()
                    volumeIn = 0f
                    outgoingVolume = 1f
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Pause fade, posted by pausePlayback with outgoingVolume reset to 1. Only the current player
     * is lowered, but all three are paused at the end.
     */
    var fadeOutRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                val player: MediaPlayer? = currentPlayer
                player!!.setVolume(outgoingVolume, outgoingVolume)
                // 600 ms in 50 ms ticks gives 12 steps of 1/12, so the players are paused after
                // about 12 ticks.
                outgoingVolume -= 1f / (600f / 50)
                if (outgoingVolume > 0) handler!!.postDelayed(this, 50) else pauseAllPlayers()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    var outgoingVolume = 1f
    /**
     * Play fade, posted by resumePlayback with volumeIn at 0. The first tick starts the current
     * player if needed, and the same 1/12 step as the pause fade raises it over about 600 ms.
     */
    var fadeInRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                val player: MediaPlayer? = currentPlayer
                if (!player!!.isPlaying) startPlayer(player)
                player.setVolume(volumeIn, volumeIn)
                volumeIn += 1f / (600f / 50)
                if (volumeIn <= 1) handler!!.postDelayed(this, 50)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Lowers the current player toward a low level without pausing it. The test runs after the
     * decrement: after 11 ticks outgoingVolume is about 0.083, below 0.15, so the runnable stops
     * with the player last set to about 0.167.
     */
    var fadeOutShortRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                val player: MediaPlayer? = currentPlayer
                player!!.setVolume(outgoingVolume, outgoingVolume)
                outgoingVolume -= 1f / (600f / 50)
                if (outgoingVolume >= .15f) handler!!.postDelayed(this, 50)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Raises the current player's volume by 1/12 every 50 ms. Unlike fadeInRunnable, it never
     * starts the player.
     */
    var fadeInShortRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                val player: MediaPlayer? = currentPlayer
                player!!.setVolume(volumeIn, volumeIn)
                volumeIn += 1f / (600f / 50)
                if (volumeIn <= 1) handler!!.postDelayed(this, 50)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    var crossfadeNextInProgress = false
    /**
     * Manual crossfade posted by skipToPrevious. The player holding the previous song fades in
     * over crossfadeDuration while the current one fades out, using the same step arithmetic as
     * crossfadeInRunnable. crossfadeNextInProgress guards it the same way crossfadeInProgress
     * guards that runnable.
     */
    var crossfadeNextRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                crossfadeNextInProgress = true
                val duration: Int = crossfadeDuration
                val currentPlayer: MediaPlayer?
                val previousPlayer: MediaPlayer?

                previousPlayer = when (currentPlayerIndex) {
                    1 -> playerC
                    2 -> playerA
                    else -> playerB
                }
                currentPlayer = this@MusicService.currentPlayer

                // Set volumes appropriately for crossfading
                previousPlayer!!.setVolume(volumeIn, volumeIn) // Increase volume
                currentPlayer!!.setVolume(outgoingVolume, outgoingVolume) // Decrease volume
                if (!previousPlayer.isPlaying) startPlayer(previousPlayer)
                volumeIn += 1f / (duration / 50f)
                outgoingVolume -= 1f / (duration / 50f)
                if (volumeIn < 1) handler!!.postDelayed(this, 50) else {
                    crossfadeNextInProgress = false
                    // Makes the faded-in player current and prepares its neighbours. The volumes
                    // are then reset for the next fade.
                    startPreviousPlayer()
                    volumeIn = 0f
                    outgoingVolume = 1f
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * All three players must exist, so this works only after initPlayers. Any running fade sets a
     * volume again on its next tick.
     */
    fun setAllVolume(volume: Float) {
        playerA!!.setVolume(volume, volume)
        playerB!!.setVolume(volume, volume)
        playerC!!.setVolume(volume, volume)
    }

    /**
     * Uptime of the last backward and forward skip. The value -1 means the first skip never falls
     * inside the quick-skip window by timing alone.
     */
    var lastPreviousTime: Long = -1
    var lastNextTime: Long = -1
    /**
     * Set by onError. errorCount counts errors in a row at the same currentIndex and restarts at 1
     * when the index changes.
     */
    var lastErrorIndex = -1
    var errorCount = 0

    /** Runnable for volume ducking.  */
    val duckVolumeRunnable = object : Runnable {
        override fun run() {
            // Lowers the music stream by duckStep every 50 ms until it is at or below
            // targetVolume, re-reading the real volume each tick. Example: from 12 with target 5
            // and step 1 it takes 7 ticks, about 350 ms.
            if (audioFocusState!!.currentVolume > audioFocusState!!.targetVolume) {
                audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioFocusState!!.currentVolume - audioFocusState!!.duckStep, 0)
                audioFocusState!!.currentVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
                handler!!.postDelayed(this, 50)
            }
        }
    }

    /** Runnable for volume restoration.  */
    val restoreVolumeRunnable = object : Runnable {
        override fun run() {
            // Raises the stream by restoreStep every 50 ms until it reaches targetVolume.
            // onAudioFocusChange sets that target to the volume saved when ducking began.
            if (audioFocusState!!.currentVolume < audioFocusState!!.targetVolume) {
                audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioFocusState!!.currentVolume + audioFocusState!!.restoreStep, 0)
                audioFocusState!!.currentVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
                handler!!.postDelayed(this, 50)
            }
        }
    }

    /** Returns the player that will play the next song.  */
    private fun getNextPlayer(): MediaPlayer? {
        // One step forward in the rotation: A to B, B to C and C to A.
        return when (currentPlayerIndex) {
            1 -> playerB
            2 -> playerC
            else -> playerA
        }
    }

    /** Pauses when playing, resumes otherwise.  */
    fun togglePlayback() {
        // Decides by playbackState, which is 2 while playing, not by asking the MediaPlayer. A
        // player still fading out after a pause therefore already counts as paused.
        if (isPlaying) {
            pausePlayback()
        } else {
            resumePlayback()
        }
        broadcastUiUpdate(5)
    }

    /**
     * Updates UI elements.
     * @param action identifier for action being updated
     */
    fun broadcastUiUpdate(action: Int) {
        // Sent only through the local broadcaster, so only receivers inside this app get it;
        // UiUpdateTypes.broadcastId translates the action number. This file sends 1 after a
        // forward skip or a shake jump, 2 after a backward skip and 5 after play or pause.
        val update = Intent("com.callaza.impulse.free.UPDATE_UI_ACTION")
        update.putExtra("com.callaza.impulse.UPDATE_UI", UiUpdateTypes.broadcastId(action))
        localBroadcastManager!!.sendBroadcast(update)
    }

    /** Cancels any pending crossfading tasks.  */
    fun cancelScheduledTasks() {
        // Removes every callback and message on the shared handler, not only crossfades. Fades,
        // the position check, ducking or restoring, pending hand-wave tasks and delayed widget or
        // Bluetooth actions all go too.
        if (handler == null) return
        handler!!.removeCallbacksAndMessages(null)
    }

    /**
     * Updates current playlist with specified playlist.
     * @param playlist new playlist to be used for music playback
     * @param index index of song to start with
     */
    fun setPlaylist(playlist: List<Song>?, index: Int) {
        // A null or empty list is ignored and the old queue kept. currentIndex is set before
        // rebuildShuffleOrder because that method reads it to pin the current song. Playback is
        // not started here; playPlaylist does that.
        if (playlist == null || playlist.isEmpty()) return
        this.playlist.clear()
        this.playlist.addAll(playlist)
        currentIndex = index
        rebuildShuffleOrder()
        setCurrentIndex(index)
    }

    /**
     * Gets song currently playing.
     * @return currently playing song, or null if queue empty
     */
    val currentSong: Song?
        get() = if (playlist.size == 0 || currentIndex >= playlist.size || currentIndex < 0) null else playlist[currentIndex]

    /*
     * === Equalizer Methods ===
     */

    /** Applies current equalizer settings to audio effects.  */
    fun applyEqualizerPresets() {
        // Equalizers are switched on here only when the preference allows it; this method never
        // turns them off.
        if (mSharedPreferences.getBoolean("equalizer_enabled", true)) equalizerController!!.enableEqualizers()
        // At most one player's bass boost and virtualizer are enabled, chosen by getEffectMode: 1
        // picks A, 2 picks B and anything else picks C.
        if (equalizerController!!.getEffectMode() == 1) {
            equalizerController!!.bassBoostA?.setEnabled(true)
            equalizerController!!.bassBoostB?.setEnabled(false)
            equalizerController!!.bassBoostC?.setEnabled(false)
        } else if (equalizerController!!.getEffectMode() == 2) {
            equalizerController!!.bassBoostA?.setEnabled(false)
            equalizerController!!.bassBoostB?.setEnabled(true)
            equalizerController!!.bassBoostC?.setEnabled(false)
        } else {
            equalizerController!!.bassBoostA?.setEnabled(false)
            equalizerController!!.bassBoostB?.setEnabled(false)
            equalizerController!!.bassBoostC?.setEnabled(true)
        }
        if (equalizerController!!.getEffectMode() == 1) {
            equalizerController!!.virtualizerA?.setEnabled(true)
            equalizerController!!.virtualizerB?.setEnabled(false)
            equalizerController!!.virtualizerC?.setEnabled(false)
        } else if (equalizerController!!.getEffectMode() == 2) {
            equalizerController!!.virtualizerA?.setEnabled(false)
            equalizerController!!.virtualizerB?.setEnabled(true)
            equalizerController!!.virtualizerC?.setEnabled(false)
        } else {
            equalizerController!!.virtualizerA?.setEnabled(false)
            equalizerController!!.virtualizerB?.setEnabled(false)
            equalizerController!!.virtualizerC?.setEnabled(true)
        }
    }

    /** Re-initializes the media players and their audio effects.  */
    fun initPlayers() {
        // Initialize MediaPlayers
        if (playerA != null) {
            // Old players are released before they are replaced. The equalizer controller is then
            // rebuilt on the new players' audio session ids, because audio effects attach to a
            // session.
            playerA!!.release()
            playerA = null
        }
        if (playerB != null) {
            playerB!!.release()
            playerB = null
        }
        if (playerC != null) {
            playerC!!.release()
            playerC = null
        }
        playerA = MediaPlayer()
        playerB = MediaPlayer()
        playerC = MediaPlayer()

        // Used for keeping track of player states.
        currentPlayerIndex = 1

        // Configure EQ stuff
        equalizerController = EqualizerController(this, playerA!!.audioSessionId,
                playerB!!.audioSessionId, playerC!!.audioSessionId, mSharedPreferences.getBoolean("equalizer_enabled", true))
        // Band, bass and virtualizer settings come from the default preferences of the
        // controller's context.
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(equalizerController!!.context!!)
        // Apply saved EQ settings from preferences
        val range = if (equalizerController!!.equalizerA != null) equalizerController!!.equalizerA!!.bandLevelRange else null
        // bandLevelRange is read as min, then max band level. Without equalizer A nothing is
        // restored, and effect calls that throw UnsupportedOperationException are skipped without
        // notice.
        if (range != null && range.isNotEmpty()) {
            val min = range[0]
            val max = range[1]
            try {
                // Set preset if one is selected and in acceptable range
                val preset = equalizerController!!.presetCount
                val currentPreset = prefs.getInt("current_preset", -1)
                // A saved preset index takes priority over the slider values; -1 means no preset
                // is saved.
                if (currentPreset != -1) {
                    // Restore settings from preset
                    val presetEnum = currentPreset.toShort()
                    // The preset is applied to all three players only if it is below presetCount.
                    // Otherwise neither the preset nor the sliders are restored.
                    if (preset > presetEnum) {
                        equalizerController!!.equalizerA?.usePreset(presetEnum)
                        equalizerController!!.equalizerB?.usePreset(presetEnum)
                        equalizerController!!.equalizerC?.usePreset(presetEnum)
                    }
                } else {
                    // Load individual band levels and restore them
                    var sliderOneValue = prefs.getInt("slider_one", 60)
                    var sliderTwoValue = prefs.getInt("slider_two", 50)
                    var sliderThreeValue = prefs.getInt("slider_three", 50)
                    var sliderFourValue = prefs.getInt("slider_four", 50)
                    var sliderFiveValue = prefs.getInt("slider_five", 60)
                    // Sliders are stored as 0 to 100 and mapped onto the band range with integer
                    // division. Example: a range of -1500 to 1500 gives scale 30, so slider 60
                    // becomes 60 * 30 - 1500 = 300 and slider 50 becomes 0.
                    val scale = (max - min) / 100
                    sliderOneValue = (sliderOneValue * scale + min).toInt()
                    sliderTwoValue = (sliderTwoValue * scale + min).toInt()
                    sliderThreeValue = (sliderThreeValue * scale + min).toInt()
                    sliderFourValue = (sliderFourValue * scale + min).toInt()
                    sliderFiveValue = (sliderFiveValue * scale + min).toInt()
                    equalizerController!!.setBandLevel(0.toShort(), sliderOneValue.toShort())
                    equalizerController!!.setBandLevel(1.toShort(), sliderTwoValue.toShort())
                    equalizerController!!.setBandLevel(2.toShort(), sliderThreeValue.toShort())
                    equalizerController!!.setBandLevel(3.toShort(), sliderFourValue.toShort())
                    equalizerController!!.setBandLevel(4.toShort(), sliderFiveValue.toShort())
                }

                // Bass and virtualizer strengths are applied to all three players, whichever one
                // getEffectMode enables, so switching players keeps the same strength.
                val bassStrength = prefs.getInt("bass", 550).toShort()
                equalizerController!!.bassBoostA?.setStrength(bassStrength)
                equalizerController!!.bassBoostB?.setStrength(bassStrength)
                equalizerController!!.bassBoostC?.setStrength(bassStrength)
                val reverbStrength = prefs.getInt("virtualizer", 100).toShort()
                equalizerController!!.virtualizerA?.setStrength(reverbStrength)
                equalizerController!!.virtualizerB?.setStrength(reverbStrength)
                equalizerController!!.virtualizerC?.setStrength(reverbStrength)
            } catch (e: UnsupportedOperationException) {
            }
        }
        // Puts each player in the idle state, where setDataSource is allowed. The preparePlayer
        // methods reset again before each load.
        playerA!!.reset() // Back to clean state
        playerB!!.reset()
        playerC!!.reset()
        // With repeat mode 2 every player loops, so a song never completes on its own.
        if (repeatMode == 2) {
            playerA!!.isLooping = true
            playerB!!.isLooping = true
            playerC!!.isLooping = true
        }

        try {
            // Each player holds a partial wake lock while playing, so playback continues with the
            // screen off.
            playerA!!.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
            playerB!!.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
            playerC!!.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        } catch (e: Exception) {
            // Re-initialize if wake mode not settable
            playerA = MediaPlayer()
            playerB = MediaPlayer()
            playerC = MediaPlayer()
            currentPlayerIndex = 1
        }
    }

    /** Equalizer, bass boost and virtualizer of the three players.  */
    var equalizerController: EqualizerController? = null


    /**
     * Sets playlist index of song playing.
     * @param index index of song in playlist
     */
    fun setCurrentIndex(index: Int) {
        // Does not touch shuffleIndex. In shuffle mode the neighbours come from shuffleIndex, so
        // callers move shuffleIndex first and pass the index stored there.
        currentIndex = index
        if (shuffleMode == 2 /* Shuffle */) {
            // Both neighbours wrap at the ends of shuffleOrder, which must not be empty for these
            // reads.
            previousIndex = if (shuffleIndex == 0) shuffleOrder[shuffleOrder.size - 1] else shuffleOrder[shuffleIndex - 1]
            nextIndex = if (shuffleIndex == shuffleOrder.size - 1) shuffleOrder[0] else shuffleOrder[shuffleIndex + 1]
        } else {
            // The linear order wraps around. With 5 songs, index 0 gives previous 4 and next 1,
            // and index 4 gives previous 3 and next 0. A single song is its own previous and next.
            previousIndex = if (currentIndex == 0) playlist.size - 1 else currentIndex - 1
            nextIndex = if (currentIndex == playlist.size - 1) 0 else currentIndex + 1
        }
    }

    /** Randomized order of playlist indices.  */
    var shuffleOrder: MutableList<Int> = ArrayList()

    /** Use to indicate last paused position.  */
    var lastPausedSongPlayedDuration = -1


    @JvmField
    var playbackState = 4

    /*
     * === Control Methods ===
     */

    /** Player currently in use.  */
    val currentPlayer: MediaPlayer?
        get() {
            // Resolved on every read, so any change to currentPlayerIndex at once redirects fades
            // and position checks to another player.
            return when (currentPlayerIndex) {
                1 -> playerA
                2 -> playerB
                else -> playerC
            }
        }

    /** Plays player A from start.  */
    fun startPlayerA() {
        // currentPlayerIndex is set first because currentPlayer, positionChecker and
        // prepareAdjacentPlayers depend on it.
        currentPlayerIndex = 1
        applyEqualizerPresets()
        try {
            // An IllegalStateException, such as from a player that failed to prepare, is
            // swallowed. The neighbours are still prepared, and the state is not set to playing,
            // because startPlayer throws before setPlaybackState.
            startPlayer(playerA)
        } catch (e: IllegalStateException) {
        }
        // Starts the once-per-second end-of-track check, but only when auto crossfade is on and
        // the handler exists.
        if (handler != null && isAutoCrossfadeEnabled) handler!!.post(positionChecker)
        // Prepares the other two players synchronously on this thread, so this call returns only
        // after both files are loaded.
        prepareAdjacentPlayers()
        // All three volumes go to full, which ends any lowered level left by a finished fade.
        setAllVolume(1f)
    }

    /** Plays player B from start.  */
    fun startPlayerB() {
        currentPlayerIndex = 2
        applyEqualizerPresets()
        try {
            startPlayer(playerB)
        } catch (e: IllegalStateException) {
        }
        if (handler != null && isAutoCrossfadeEnabled) handler!!.post(positionChecker)
        prepareAdjacentPlayers()
        setAllVolume(1f)
    }

    /** Plays player C from start.  */
    fun startPlayerC() {
        currentPlayerIndex = 3
        applyEqualizerPresets()
        try {
            startPlayer(playerC)
        } catch (e: IllegalStateException) {
        }
        if (handler != null && isAutoCrossfadeEnabled) handler!!.post(positionChecker)
        prepareAdjacentPlayers()
        setAllVolume(1f)
    }

    /** Switches playback to the player holding the next song.  */
    fun startNextPlayer() {
        // Moves one step forward in the rotation. The player switched to must already hold the
        // next song, which prepareAdjacentPlayers arranges.
        when (currentPlayerIndex) {
            1 -> startPlayerB()
            2 -> startPlayerC()
            else -> startPlayerA()
        }
    }

    /**
     * Starts playback on specified player.
     * @param player player to be started
     */
    fun startPlayer(player: MediaPlayer?) {
        if (player != null) {
            // With a null player nothing starts, yet the state is still set to 2 and the
            // notification refreshed.
            player.start()
        }
        setPlaybackState(2)
    }

    /** Switches playback to the player holding the previous song.  */
    fun startPreviousPlayer() {
        // Moves one step backward: A to C, B to A and C to B.
        when (currentPlayerIndex) {
            1 -> startPlayerC()
            2 -> startPlayerA()
            else -> startPlayerB()
        }
    }

    /*
     * === Service stuff ===
     */
    var binder: MusicBinder? = null
        private set
    var localBroadcastManager: LocalBroadcaster? = null

    /**
     * Returns null before onCreate builds the binder and after onDestroy clears it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        // Get local broadcast manager for communicating with app
        localBroadcastManager = LocalBroadcaster.getInstance(this)
        // These are the framework's default preferences; initPlayers reads equalizer values
        // through the androidx PreferenceManager instead.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioFocusState = AudioFocusState()

        // Initialize handler for ducking, etc
        handler = Handler(mainLooper)


        // Remove data saved in previous session
        mSharedPreferences.edit()
                .remove("recently_played")
                .apply()

        // Remove position in song saved in previous session
        mSharedPreferences.edit()
                .remove("position")
                .apply()
        val remoteControlResponder = Intent(Intent.ACTION_MEDIA_BUTTON)

        // The session must exist before any playback. pausePlayback and resumePlayback return
        // early while it is null, and the notification reads its controller and token.
        mediaSession = MediaSessionCompat(this, "MusicService", null, null)
        playbackStateBuilder = PlaybackStateCompat.Builder()
        val callback = MediaSessionCallback(this)
        mediaSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        // Handler() binds to the current thread's looper, here the main thread, so session
        // callbacks run on the same thread as the fades.
        mediaSession!!.setCallback(callback, Handler())
        mediaSession!!.isActive = true
        // State 4 skips updateNotification, so no notification is posted and no foreground start
        // happens at creation.
        setPlaybackState(4)
        // The user volume is loaded here but not applied, because the players do not exist yet.
        volume = mSharedPreferences.getFloat("volume", 1f)
        // Filter for the in-app commands, registered only with the local broadcaster below.
        val commandFilter = IntentFilter()
        commandFilter.addAction("com.callaza.horizon.UPDATE_BAND_LEVEL")
        commandFilter.addAction("com.callaza.horizon.VOLUME")
        commandFilter.addAction("com.callaza.horizon.DISABLE_EQUALIZER")
        commandFilter.addAction("com.callaza.horizon.ENABLE_EQUALIZER")
        commandFilter.addAction("hand.wave.gesture.start")
        commandFilter.addAction("hand.wave.gesture.stop")
        commandFilter.addAction("com.callaza.PAUSE_PLAYER")
        commandFilter.addAction("com.callaza.TOGGLE_SHAKE_DETECTION")
        // Filter for system-delivered broadcasts: the com.callaza.action commands, the timer
        // action and Bluetooth ACL connect and disconnect.
        val mediaFilter = IntentFilter()
        mediaFilter.addAction("com.callaza.action.next")
        mediaFilter.addAction("com.callaza.action.play")
        mediaFilter.addAction("com.callaza.action.previous")
        mediaFilter.addAction("com.callaza.action.stop")
        mediaFilter.addAction("com.callaza.ACTION_SET_ALART_AT_TIME")
        mediaFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        mediaFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // One receiver is registered twice: with the system for notification, sleep-timer and
        // Bluetooth broadcasts, and with the local broadcaster for in-app commands. onDestroy
        // unregisters it from both.
        registerReceiver(commandReceiver, mediaFilter, RECEIVER_NOT_EXPORTED)
        localBroadcastManager!!.registerReceiver(commandReceiver, commandFilter)
        // Focus is requested once at creation for the music stream. Later losses and gains arrive
        // in onAudioFocusChange.
        if (!audioFocusState!!.hasFocus) audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)
        // The stored preference integers are converted by RepeatModes.fromPref and
        // ShuffleModes.fromPref before use.
        repeatMode = RepeatModes.fromPref(mSharedPreferences.getInt("pref_repeat", 1))
        shuffleMode = ShuffleModes.fromPref(mSharedPreferences.getInt("pref_shuffle", 1))
        try {
            // crossfadeLength is read only when initPlayers succeeds. Otherwise it keeps 0 and the
            // error is logged, and the service carries on.
            initPlayers()
            crossfadeLength = mSharedPreferences.getInt("pref_key_crossfade_length", 4000)
        } catch (e: Exception) {
            Log.e("MusicService", "Error in initialising Service", e)
        }

        handWaveDetector = HandWaveDetector(this, object : HandWaveDetector.Listener {
            private var waveCount = 0
            override fun setWaveCount(count: Int) {
                waveCount = count
            }
            var waveTimeoutTask: Runnable = WaveTimeoutTask(this@MusicService, this)
            var doubleWaveTask: Runnable = DoubleWaveTask(this@MusicService, this)
            override fun onGesture() {
                // A gesture is ignored while stopped (state 4). It pauses when playing, and it
                // resumes only if an earlier gesture paused: pausePlayback clears
                // handWaveResumePending, and the flag is set again only after a gesture pause. A
                // pause made any other way is therefore not undone by a wave.
                if (playbackState != 4) {
                    if (isPlaying || handWaveResumePending) {
                        togglePlayback()
                        if (!isPlaying) {
                            handWaveResumePending = true
                        }
                    } else
                        return
                }

            }

            override fun onWave() {
                // A second wave clears everything on the handler, including fades and the pending
                // wave timeout, then runs the double-wave task. A first wave only schedules the
                // timeout task 500 ms later.
                waveCount++
                if (waveCount == 2) {
                    handler!!.removeCallbacksAndMessages(null)
                    handler!!.post(doubleWaveTask)
                } else
                    handler!!.postDelayed(waveTimeoutTask, 500)
            }
        }, 400L, 60L)

        // The detector starts only if the hand-wave preference is on; the hand.wave.gesture
        // broadcasts can start and stop it later.
        if (mSharedPreferences.getBoolean("pref_key_hand_wave", false)) handWaveDetector!!.start()

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shakeDetector = ShakeDetector(shakeListener)
        // Option 3, the default, means no shake action, so the detector is not started. Options 0,
        // 1 and 2 are handled in shakeListener.
        if (mSharedPreferences.getString("pref_key_shake_option", "3")!!.toInt() != 3)
            shakeDetector!!.start(sensorManager)

        // updateNotification builds a notification only once notificationHelper is set.
        notificationHelper = NotificationHelper(this)
        binder = MusicBinder()
    }

    /** Refreshes the media session and shows or updates the playback notification.  */
    fun updateNotification() {
        // The session metadata and state are refreshed first, because the notification's text, art
        // and play/pause button are read back from the session controller.
        updatePlaybackStatus()
        val helper = notificationHelper
        val notification: Notification?
        if (helper != null) {
            val session = mediaSession!!
            val intent = Intent(helper.context, NewHomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // From Android 12 a PendingIntent must state its mutability. With these flags, tapping
            // the notification reuses an existing NewHomeActivity at the top of its task instead
            // of stacking a new copy.
            val activity = PendingIntent.getActivity(helper.context, 100, intent, PendingIntent.FLAG_IMMUTABLE)
            val controller = session.controller
            // The description is built from the session's metadata (and cached on it) by the
            // library: title, subtitle and icon come from the metadata's text and bitmap keys.
            val description: MediaDescriptionCompat? = controller.metadata?.description
            val currentState = controller.playbackState
            val playPauseAction: NotificationAction
            // The button shows Pause while the session state is playing and Play otherwise; both
            // send helper.actionIntent(3).
            if (currentState != null && currentState.state == PlaybackStateCompat.STATE_PLAYING) {
                val actionIntent = helper.actionIntent(3)
                val actionIcon = IconCompat.createWithResource(null, "", R.drawable.ic_pause_black_24dp)
                playPauseAction = NotificationAction(actionIcon, "Pause", actionIntent)
            } else {
                val actionIntent = helper.actionIntent(3)
                val actionIcon = IconCompat.createWithResource(null, "", R.drawable.ic_play_arrow_black_24dp)
                playPauseAction = NotificationAction(actionIcon, "Play", actionIntent)
            }
            val previousIntent = helper.actionIntent(1)
            val previousIcon = IconCompat.createWithResource(null, "", R.drawable.ic_skip_previous_black_24dp)
            val previousAction = NotificationAction(previousIcon, "Previous", previousIntent)
            val nextIntent = helper.actionIntent(2)
            val nextIcon = IconCompat.createWithResource(null, "", R.drawable.ic_skip_next_black_24dp)
            val nextAction = NotificationAction(nextIcon, "Next", nextIntent)
            val builder = NotificationBuilder(helper.context, helper.channelId)
            builder.setShowWhen(false)
            builder.setSmallIcon(R.drawable.ic_play_circle_outline_white_24dp)
            var largeIcon: Bitmap? = description?.iconBitmap
            // Scale down oversized artwork on older platforms
            if (largeIcon != null && Build.VERSION.SDK_INT < 27) {
                val resources = builder.mContext.resources
                val maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width)
                val maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height)
                if (largeIcon.width > maxWidth || largeIcon.height > maxHeight) {
                    val scale = Math.min(maxWidth.toDouble() / Math.max(1, largeIcon.width),
                            maxHeight.toDouble() / Math.max(1, largeIcon.height))
                    largeIcon = Bitmap.createScaledBitmap(largeIcon, Math.ceil(largeIcon.width * scale).toInt(),
                            Math.ceil(largeIcon.height * scale).toInt(), true)
                }
            }
            builder.setLargeIcon(largeIcon)
            builder.setContentIntent(activity)
            val mediaStyle = MediaNotificationStyle()
            mediaStyle.setMediaSession(session.sessionToken)
            // The indices refer to the actions in the order they are added below: previous,
            // play/pause, next.
            mediaStyle.setShowActionsInCompactView(0, 1, 2)
            builder.setStyle(mediaStyle)
            builder.addAction(previousAction)
            builder.addAction(playPauseAction)
            builder.addAction(nextAction)
            val title: CharSequence = description?.subtitle ?: "Title"
            builder.setContentTitle(title)
            val subtitle: CharSequence = description?.title ?: "Subtitle"
            builder.setContentText(subtitle)
            builder.setDeleteIntent(helper.deleteIntent)
            val latestState = controller.playbackState
            // An ongoing notification cannot be swiped away, so this one can be dismissed only
            // while not playing.
            if (latestState != null && latestState.state == PlaybackStateCompat.STATE_PLAYING) {
                builder.setOngoing(true)
            } else {
                builder.setOngoing(false)
            }
            notification = builder.build()
        } else {
            notification = null
        }
        // The service enters the foreground on the first refresh whose state is not 3 (paused).
        // Later refreshes, and refreshes during a pause, only update the same notification id.
        // pausePlayback leaves the foreground first, so a pause keeps the notification without
        // foreground status.
        if (!isForeground && playbackState != 3) {
            startForeground(12112, notification)
            isForeground = true
        } else {
            notificationManager?.notify(12112, notification)
        }
    }

    /**
     * At the end of cleanup the last paused position is saved and both receiver registrations are
     * removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Players, hand-wave and shake sensors, audio focus, the media session and every audio
        // effect are released here.
        // The effect fields are nulled so they cannot be reused.
        notificationManager?.cancel(12112)
        binder = null


        // Errors from releasing the players are ignored so the rest of the cleanup still runs.
        try {
            playerA!!.release()
            playerB!!.release()
            playerC!!.release()
        } catch (e: Exception) {
        }
        // Both sensors are unregistered only when the detector, its sensor manager and its primary
        // sensor all exist, the same check the hand.wave.gesture.stop command uses.
        val detector = handWaveDetector
        if (detector != null) {
            val manager = detector.sensorManager
            if (manager != null) {
                val sensor = detector.primarySensor
                if (sensor != null) {
                    manager.unregisterListener(detector, sensor)
                    manager.unregisterListener(detector, detector.secondarySensor)
                }
            }
        }
        shakeDetector?.stop()
        audioManager?.abandonAudioFocus(this)
        mediaSession?.let {
            it.isActive = false
            it.release()
            mediaSession = null
        }

        val controller = equalizerController
        if (controller != null) {
            controller.context = null
        }
        controller!!
        controller.equalizerA?.release()
        controller.equalizerB?.release()
        controller.equalizerC?.release()
        controller.virtualizerA?.release()
        controller.virtualizerB?.release()
        controller.virtualizerC?.release()
        controller.bassBoostA?.release()
        controller.bassBoostB?.release()
        controller.bassBoostC?.release()
        controller.equalizerA = null
        controller.equalizerB = null
        controller.equalizerC = null
        controller.virtualizerA = null
        controller.virtualizerB = null
        controller.virtualizerC = null
        controller.bassBoostA = null
        controller.bassBoostB = null
        controller.bassBoostC = null
        // Saved only if a pause recorded a position; -1 means none was recorded while the service
        // ran.
        if (lastPausedSongPlayedDuration >= 0)
            mSharedPreferences.edit()
                    .putInt("LAST_PAUSED_SONG_DURATION", lastPausedSongPlayedDuration)
                    .apply()
        // The receiver was registered twice in onCreate, so it is removed from both the system and
        // the local broadcaster.
        unregisterReceiver(commandReceiver)
        localBroadcastManager!!.unregisterReceiver(commandReceiver)
    }

    /**
     * Tracks do not advance here; preparePlayerA, B and C install completionListenerA, B and C on
     * the players.
     */
    override fun onCompletion(mp: MediaPlayer) {

    }

    /** Schedules the automatic crossfade near the end of the current song.  */
    var positionChecker: Runnable = object : Runnable {
        // Checks once per second, and the crossfade starts when the position reaches duration
        // minus crossfadeLength. Example: a 200000 ms song with a 4000 ms crossfade triggers at
        // 196000 ms, or up to about a second later.
        override fun run() {
            try {
                if (currentPlayer!!.isPlaying) {
                    val crossfadeStart = currentPlayer!!.duration - crossfadeLength
                    if (currentPlayer!!.currentPosition >= crossfadeStart) {
                        volumeIn = 0f
                        outgoingVolume = 1f
                        // After handing over to autoAdvanceRunnable, the checker does not post
                        // itself again. startPlayerA, B or C, or resumePlayback, posts a new one.
                        handler!!.postDelayed(autoAdvanceRunnable, 100)
                    } else {
                        handler!!.postDelayed(this, 1000)
                    }
                } else {
                    handler!!.postDelayed(this, 1000)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        // Example: two errors at index 3 give errorCount 2, and an error at index 4 after that
        // resets it to 1.
        if (lastErrorIndex == currentIndex) errorCount++ else errorCount = 1
        lastErrorIndex = currentIndex // remember the index that caused error
        // Returning true tells MediaPlayer the error is handled, so it does not also call the
        // completion listener.
        return true
    }

    override fun onAudioFocusChange(focusState: Int) {
        when (focusState) {
            // A gain after ducking brings the stream back to the saved volume, one step per 50 ms
            // tick. A plain gain only records that focus is held.
            AudioManager.AUDIOFOCUS_GAIN -> if (audioFocusState!!.isDucking) {
                // Restore media volume.
                audioFocusState!!.targetVolume = audioFocusState!!.savedVolume
                audioFocusState!!.restoreStep = 1
                audioFocusState!!.currentVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
                handler!!.post(restoreVolumeRunnable)
                audioFocusState!!.isDucking = false
            } else {
                audioFocusState!!.hasFocus = true
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Permanent and transient losses behave the same: playback pauses if it was
                // playing and focus is marked lost. Nothing resumes on a later gain.
                if (isPlaying) pausePlayback()
                audioFocusState!!.hasFocus = false
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (isPlaying) pausePlayback()
                audioFocusState!!.hasFocus = false
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Save media volume.
                audioFocusState!!.isDucking = true
                // Ducking lowers the system music stream to 5 rather than the player volume, and
                // it keeps the starting level in savedVolume for the restore.
                audioFocusState!!.targetVolume = 5
                audioFocusState!!.duckStep = 1
                audioFocusState!!.currentVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
                audioFocusState!!.savedVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)

                // Begin volume ducking.
                handler!!.post(duckVolumeRunnable)
            }
        }
    }

    /** MusicService-specific binder.  */
    inner class MusicBinder : Binder() {
        /** The bound service. */
        fun getService(): MusicService = this@MusicService
    }

    /** Builds the shuffled play order, keeping the current song at its own position.  */
    fun rebuildShuffleOrder() {
        /**
         * The order is rebuilt from all indices. The current song is then taken out by
         * position, the rest is shuffled, and the song is put back at its own position, where
         * shuffleIndex points. Example with 4 songs and currentIndex 2: [0, 1, 3] might shuffle to
         * [3, 0, 1], then become [3, 0, 2, 1].
         */
        shuffleOrder.clear()
        for (i in playlist.indices) shuffleOrder.add(i)
        // An out-of-range currentIndex is reset to 0 here, so shuffleIndex and shuffleOrder point
        // at a valid song.
        if (currentIndex >= playlist.size || currentIndex < 0) currentIndex = 0
        shuffleIndex = currentIndex
        // With one song or none, the order stays the indices in sequence and nothing is shuffled.
        if (shuffleOrder.size > 1) {
            shuffleOrder.removeAt(currentIndex)
            Collections.shuffle(shuffleOrder)
            shuffleOrder.add(currentIndex, currentIndex)
        }
    }

    /** @return True if auto-crossfading is enabled, false otherwise.
     */
    val isAutoCrossfadeEnabled: Boolean
        get() = mSharedPreferences.getBoolean("pref_key_auto_crossfade", true)

    /** @return True if manual crossfading is enabled, false otherwise.
     */
    val isManualCrossfadeEnabled: Boolean
        get() = mSharedPreferences
                .getString("pref_key_manual_crossfade", "1")!!
                .toInt() != 0

    /** @return Crossfade duration in milliseconds.
     */
    val crossfadeDuration: Int
        get() = if (mSharedPreferences.getString("pref_key_manual_crossfade", "1")!!.toInt() == 1)
                /**
                 * A manual crossfade setting of "1" uses the short fade length (default 600 ms),
                 * and any other value uses the crossfade length (default 4000 ms).
                 * isManualCrossfadeEnabled treats "0" as off.
                 */
                mSharedPreferences.getInt("pref_key_short_fade_length", 600)
            else
                mSharedPreferences.getInt("pref_key_crossfade_length", 4000)

    /** @return True if fading on seek is enabled, false otherwise.
     */
    val isFadeSeekEnabled: Boolean
        get() = mSharedPreferences.getBoolean("pref_key_fade_seek", true)

    /** @return True if fade on pause/play is enabled, false otherwise.
     */
    val isFadePlayEnabled: Boolean
        get() = mSharedPreferences.getBoolean("pref_key_fade_play", true)



    /*
     * === HandWave/Shake tunings
     */
    var handWaveDetector: HandWaveDetector? = null
        private set
    var shakeDetector: ShakeDetector? = null
    var sensorManager: SensorManager? = null
    /**
     * Set after a shake pause so the next shake may resume, and cleared by pausePlayback; it works
     * like handWaveResumePending.
     */
    var shakeResumePending = false
    var handWaveResumePending = false

    val shakeListener: ShakeDetector.Listener = object : ShakeDetector.Listener {
        override fun hearShake() {
            val session = mediaSession
            // Shakes are ignored until the media session exists with a token, and again after
            // onDestroy clears it.
            if (session == null || session.sessionToken == null)
                return

            val shakeActionPref = mSharedPreferences
                    .getString("pref_key_shake_option", "3")!!
            // Skip to next track
            if (shakeActionPref.toInt() == 0) skipToNext()
            // Jump to a random track
            else if (shakeActionPref.toInt() == 1 && playlist.isNotEmpty()) {
                // Picks any index, the current one included, then loads and starts player A on it
                // and drops all scheduled tasks. shuffleIndex is left unchanged.
                val random = Random()
                val index = random.nextInt(playlist.size)
                setCurrentIndex(index)
                needsPrepare = true
                cancelScheduledTasks()
                preparePlayerA(index)
                broadcastUiUpdate(1)
            }
            // Pause/play
            else if (shakeActionPref.toInt() == 2) {
                // Follows the same rules as the hand-wave gesture: it is ignored while stopped and
                // resumes only after a shake pause.
                if (playbackState != 4) {
                    if (isPlaying || shakeResumePending) {
                        togglePlayback()
                        if (!isPlaying) {
                            shakeResumePending = true
                        }
                    } else
                        return
                }
            }
        }
    }

    var notificationHelper: NotificationHelper? = null
    /**
     * One receiver serves both registrations. Its onReceive runs on the main thread, the same
     * thread as the handler, so it reads and writes the shared playback fields without locks.
     */
    val commandReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when {
                "com.callaza.horizon.UPDATE_BAND_LEVEL" == intent.action -> {
                    // Missing extras default to band 0 and level 0.
                    val bandNumber = intent.getShortExtra("band_number", 0.toShort())
                    val level = intent.getShortExtra("band_level", 0.toShort())
                    equalizerController!!.setBandLevel(bandNumber, level)
                }

                "com.callaza.horizon.VOLUME" == intent.action -> {
                    // The volume goes to all three players at once and is kept in the volume
                    // field, but it is not written to preferences.
                    val volume = intent.getFloatExtra("volume", 1f)
                    this@MusicService.volume = volume
                    setAllVolume(volume)
                }

                "com.callaza.horizon.DISABLE_EQUALIZER" == intent.action -> {
                    val controller = equalizerController!!
                    controller.equalizerA?.setEnabled(false)
                    controller.equalizerB?.setEnabled(false)
                    controller.equalizerC?.setEnabled(false)
                }

                "com.callaza.horizon.ENABLE_EQUALIZER" == intent.action -> equalizerController!!.enableEqualizers()
                intent.action == "com.callaza.action.next" -> skipToNext()
                intent.action == "com.callaza.action.play" -> togglePlayback()
                intent.action == "com.callaza.action.previous" -> skipToPrevious()
                "com.callaza.action.stop" == intent.action -> {
                    // State 4 is set before stopSelf, so updateNotification does not run during
                    // shutdown.
                    setPlaybackState(4)
                    stopSelf()
                }
                "hand.wave.gesture.start" == intent.action -> handWaveDetector?.start()

                "hand.wave.gesture.stop" == intent.action -> {
                    val detector = handWaveDetector
                    if (detector != null) {
                        val manager = detector.sensorManager
                        if (manager != null) {
                            val sensor = detector.primarySensor
                            if (sensor != null) {
                                manager.unregisterListener(detector, sensor)
                                manager.unregisterListener(detector, detector.secondarySensor)
                            }
                        }
                    }
                }
                "com.callaza.ACTION_SET_ALART_AT_TIME" == intent.action ||
                        "com.callaza.PAUSE_PLAYER" == intent.action -> {
                    // The timer and pause actions act only while playing, so they never resume a
                    // paused player.
                    if (playbackState == 2) togglePlayback()
                }
                "com.callaza.TOGGLE_SHAKE_DETECTION" == intent.action -> {
                    val shake = intent.getBooleanExtra("enable_shake", false)
                    // A missing extra counts as false, which stops the detector.
                    if (shake) shakeDetector!!.start(sensorManager) else shakeDetector!!.stop()
                }
                BluetoothDevice.ACTION_ACL_CONNECTED == intent.action ->
                    handler!!.postDelayed({
                        // After 100 ms only a paused player (state 3) is resumed; a stopped one is
                        // not.
                        if (playbackState == 3) {
                            this@MusicService.resumePlayback()
                        }
                    }, 100)
                // On disconnect, playback pauses only if it was playing.
                BluetoothDevice.ACTION_ACL_DISCONNECTED == intent.action -> {
                    if (isPlaying) pausePlayback()
                }
                else -> {
                }
            }
        }
    }


    /**
     * Moves to the next song by one of three paths: a full re-prepare, a manual crossfade, or an
     * instant switch to the next player, which is already prepared.
     */
    fun skipToNext() {
        // No-op if empty playlist.
        if (playlist.size == 0) return

        if (shuffleMode == 2 /* Shuffle */)
            // shuffleIndex is advanced first, but nextIndex was computed for the old position.
            // setCurrentIndex(nextIndex) therefore lands on the song at the new shuffleIndex and
            // then recomputes the neighbours around it.
            shuffleIndex = if (shuffleIndex == shuffleOrder.size - 1) 0 else shuffleIndex + 1

        setCurrentIndex(nextIndex)
        cancelScheduledTasks()
        val skipTime = SystemClock.uptimeMillis()
        if (currentIndex == -1) setCurrentIndex(0)
        // start current player or prepare it with track
        if (playbackState == 4 ||
                skipTime - lastNextTime < crossfadeDuration + 100 ||
                crossfadeInProgress || crossfadeNextInProgress) {
            // Taken when stopped, while a crossfade is running, or when skips come faster than a
            // crossfade. With a 600 ms duration, a second skip within 700 ms reloads player A
            // directly with the new song and starts it.
            crossfadeInProgress = false
            crossfadeNextInProgress = false
            needsPrepare = true
            preparePlayerA(currentIndex)
        } else if (isManualCrossfadeEnabled) {
            volumeIn = 0f
            outgoingVolume = 1f
            handler!!.post(crossfadeInRunnable)
        } else {
            // Without crossfade, the next player, already holding the new song, starts at once.
            startNextPlayer()
        }

        broadcastUiUpdate(1)
        // Stamped after the work, so the quick-skip window counts from when this skip finished.
        lastNextTime = SystemClock.uptimeMillis()
    }

    /** Skips back to the previous song.  */
    fun skipToPrevious() {
        // No-op if empty playlist.
        if (playlist.size == 0) return
        if (shuffleMode == 2) {
            shuffleIndex = if (shuffleIndex == 0) shuffleOrder.size - 1 else shuffleIndex - 1
        }
        cancelScheduledTasks()
        // previousIndex was computed for the old position, so it names the song at the new
        // shuffleIndex, and setCurrentIndex then recomputes both neighbours.
        setCurrentIndex(previousIndex)

        val skipTime = SystemClock.uptimeMillis()
        // Uses the same quick-skip window as skipToNext, measured only from the last backward
        // skip.
        if (playbackState == 4 ||
                skipTime - lastPreviousTime < crossfadeDuration + 100 || crossfadeInProgress || crossfadeNextInProgress) {
            crossfadeInProgress = false
            crossfadeNextInProgress = false
            needsPrepare = true
            preparePlayerA(currentIndex)
            broadcastUiUpdate(2)
        } else if (isManualCrossfadeEnabled) {
            volumeIn = 0f
            outgoingVolume = 1f
            handler!!.post(crossfadeNextRunnable)
            broadcastUiUpdate(2)
        } else {
            startPreviousPlayer()
            broadcastUiUpdate(2)
        }

        lastPreviousTime = SystemClock.uptimeMillis()
    }

    /*
     * === MediaPlayer Methods ===
     */
    /** Prepares player A for playback and starts it if requested.
     * @param index index of song to prepare
     */
    fun preparePlayerA(index: Int): Boolean {
        // Index -1 is treated as nothing to prepare and is reported as success.
        if (index == -1 || index > playlist.size) return true
        try {
            playerA!!.reset()
            if (repeatMode == 2)
                playerA!!.isLooping = true
            val song = playlist[index]
            playerA!!.setDataSource(this, song.getContentUri())
            playerA!!.setOnErrorListener(errorListener)
            // prepare() is synchronous, so the caller's thread waits until the file is loaded. The
            // completion listener is attached only after a successful prepare.
            playerA!!.prepare()
            playerA!!.setOnCompletionListener(completionListenerA)
            // needsPrepare turns the load into a start. It is cleared after startPlayerA, whose
            // prepareAdjacentPlayers call with currentPlayerIndex 1 touches only B and C, so this
            // does not recurse.
            if (needsPrepare) {
                startPlayerA()
                needsPrepare = false
            }
        } catch (e: Exception) {
            // Any failure returns false and leaves needsPrepare set, including an index equal to
            // playlist.size, whose list read throws.
            return false
        }

        return true
    }

    /** Prepares player B for playback.
     * @param index index of song to prepare
     */
    fun preparePlayerB(index: Int): Boolean {
        // Unlike preparePlayerA, this never starts playback and returns true even when loading
        // fails.
        if (index == -1 || index > playlist.size) return true
        try {
            playerB!!.reset()
            if (repeatMode == 2)
                playerB!!.isLooping = true
            val song = playlist[index]
            playerB!!.setDataSource(this, song.getContentUri())
            playerB!!.setOnErrorListener(errorListener)
            playerB!!.prepare()
            playerB!!.setOnCompletionListener(completionListenerB)
        } catch (ignored: Exception) {
        }

        return true
    }

    /** Prepares player C for playback.
     * @param index index of song to prepare
     */
    fun preparePlayerC(index: Int): Boolean {
        if (index == -1 || index > playlist.size) return true
        try {
            playerC!!.reset()
            if (repeatMode == 2)
                playerC!!.isLooping = true
            val song = playlist[index]
            playerC!!.setDataSource(this, song.getContentUri())
            playerC!!.setOnErrorListener(errorListener)
            playerC!!.prepare()
            playerC!!.setOnCompletionListener(completionListenerC)
        } catch (ignored: Exception) {
        }

        return true
    }

    /**
     * Installed on each player by preparePlayerA, B and C. It reports every error as handled, so
     * these errors neither reach onError nor trigger completion.
     */
    var errorListener = MediaPlayer.OnErrorListener { _, _, _ -> true }
    /** Completion listener for player A.  */
    val completionListenerA: MediaPlayer.OnCompletionListener = PlayerACompletionListener(this)
    /** Completion listener for player B.  */
    val completionListenerB: MediaPlayer.OnCompletionListener = PlayerBCompletionListener(this)
    /** Completion listener for player C.  */
    val completionListenerC: MediaPlayer.OnCompletionListener = PlayerCCompletionListener(this)

    var mediaSession: MediaSessionCompat? = null
    var playbackStateBuilder: PlaybackStateCompat.Builder? = null

    /** Prepares the other two players with the next and the previous song.  */
    fun prepareAdjacentPlayers() {
        // Player A's neighbours are B (next) and C (previous); B's are C and A; C's are A and B.
        // Both loads are synchronous.
        if (currentPlayerIndex == 1) {
            preparePlayerB(nextIndex)
        } else if (currentPlayerIndex == 2) {
            preparePlayerC(nextIndex)
        }
        if (currentPlayerIndex == 3) {
            preparePlayerA(nextIndex)
        }

        if (currentPlayerIndex == 1) {
            preparePlayerC(previousIndex)
        } else if (currentPlayerIndex == 2) {
            preparePlayerA(previousIndex)
        }
        if (currentPlayerIndex == 3) {
            preparePlayerB(previousIndex)
        }
    }

    /**
     * Replaces current playlist with specified list.
     * @param list list to be used as new playlist
     * @param index index to start playback on
     */
    fun playPlaylist(list: List<Song>?, index: Int) {
        // Loads the list the same way as setPlaylist, then state 4 sends resumePlayback down its
        // prepare path, so player A loads the song at index and starts it.
        if (list == null || list.isEmpty()) return
        playlist.clear()
        playlist.addAll(list)
        currentIndex = index
        rebuildShuffleOrder()
        setCurrentIndex(index)
        setPlaybackState(4)
        resumePlayback()
    }

    /** Pauses all players that are playing.  */
    fun pauseAllPlayers() {
        // Pauses all three players, which also silences a player still sounding after a crossfade
        // or fade.
        if (playerA!!.isPlaying) {
            playerA!!.pause()
        }
        if (playerB!!.isPlaying) {
            playerB!!.pause()
        }
        if (playerC!!.isPlaying) {
            playerC!!.pause()
        }
    }

    /** Pauses playback of the currently playing song.  */
    fun pausePlayback() {
        // Without a session or songs nothing happens, and the state is not changed.
        if (mediaSession == null) return

        // Ignore call if no songs loaded
        if (playlist.size == 0)
            return
        handWaveResumePending = false
        shakeResumePending = false
        // Only a playing service pauses its players and leaves the foreground. From any other
        // state it just becomes 3, paused.
        if (playbackState == 2) {
            if (currentIndex > playlist.size - 1)
                currentIndex = playlist.size - 1
            // The argument false keeps the notification; updateNotification later posts it with
            // notify, because isForeground is false.
            stopForeground(false)
            isForeground = false
            // remember position of the paused song
            try {
                // The position is taken before the fade starts. If the player is in an invalid
                // state, the previous value stays.
                lastPausedSongPlayedDuration = currentPlayer!!.currentPosition
            } catch (ignored: IllegalStateException) {
            }

            cancelScheduledTasks()
            // if playPause fading is set, run fade-out runnable.
            if (isFadePlayEnabled) {
                // The fade begins at full volume. The state becomes paused at once, while the
                // sound trails off for about 600 ms.
                outgoingVolume = 1f
                handler!!.post(fadeOutRunnable)
            } else {
                pauseAllPlayers()
            }
        }
        setPlaybackState(3)
    }

    /** Starts playback of the loaded playlist at current song index.  */
    fun resumePlayback() {
        // Needs a session and a non-empty playlist.
        if (mediaSession == null || playlist.isEmpty())
            return

        // When stopped or crossfading, prepare the current song again and start it
        if (playbackState == 4 || crossfadeInProgress || crossfadeNextInProgress) {
            // Any running crossfade is abandoned, and the current song is reloaded on player A
            // with needsPrepare set, so preparePlayerA starts it.
            crossfadeInProgress = false
            crossfadeNextInProgress = false
            needsPrepare = true
            cancelScheduledTasks()
            preparePlayerA(currentIndex)
        } else {
            if (currentIndex >= playlist.size && playlist.size > 0) {
                currentIndex = playlist.size - 1
            }
            // A pause fade still running is stopped, so it cannot pause the players after the
            // resume.
            handler!!.removeCallbacks(fadeOutRunnable)
            if (isFadePlayEnabled) {
                volumeIn = 0f
                // fadeInRunnable starts the player on its first tick, and the state becomes 2
                // then, not here.
                handler!!.post(fadeInRunnable)
            } else {
                setAllVolume(1f)
                startPlayer(currentPlayer)
            }
            // Restarts the end-of-track check that cancelScheduledTasks cleared when playback was
            // paused, if auto crossfade is on.
            if (isAutoCrossfadeEnabled) handler!!.postDelayed(positionChecker, 100)
        }

        broadcastUiUpdate(5)
    }

    /**
     * @return whether playback is running.
     */
    val isPlaying: Boolean
        get() = playbackState == 2

    /** @return position in current track, or -1 if the player is in an invalid state.
     */
    val currentPosition: Int
        get() {
            try {
                return currentPlayer!!.currentPosition
            } catch (e: IllegalStateException) {

            }

            return -1
        }

    /** A client has bound: it is told the play/pause state (UI update 5).  */
    fun onClientConnected() {
        broadcastUiUpdate(5)
    }

    /**
     * Whether playback is on (state 2), also while a fade has paused the players, so a fade out
     * can be followed by a fade in.
     */
    fun isPlayerActive(): Boolean = isPlaying

    /** A seek has ended: the session gets the new position.  */
    fun onSeekFinished() {
        updatePlaybackStatus()
    }


    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A widget command runs on the handler 100 ms later through WidgetCommandTask, not inline.
        if (intent.hasExtra("WIDGET_ACTION_KEY")) {
            val mWidgetCommand = intent.getIntExtra("WIDGET_ACTION_KEY", -1)
            handler!!.postDelayed(WidgetCommandTask(mWidgetCommand, this), 100)
        }

        // With START_NOT_STICKY, a service the system kills is not recreated until something
        // starts it again.
        return START_NOT_STICKY
    }

    /** Sets the playback state and refreshes the notification unless stopped.  */
    fun setPlaybackState(value: Int) {
        // Every state except 4 refreshes the session and the notification, which may also move the
        // service into the foreground.
        this.playbackState = value
        if (value != 4)
            updateNotification()
    }

    /** Updates the media session's metadata and playback state for the current song.  */
    fun updatePlaybackStatus() {
        // With no songs the session keeps its old metadata and state.
        if (playlist.size == 0) return
        val index = currentIndex
        val size = playlist.size
        // An index past the end is clamped to the last song, and the clamped value is kept.
        if (index >= size) {
            currentIndex = playlist.size - 1
        }
        val song = playlist[currentIndex]
        val artUri = song.artUri
        var songArt: Bitmap? = null
        try {
            // Art is looked up in this order: the song's artUri through MediaStore, then a path
            // stored in preferences under the album name, then a file named after the title in the
            // app's album-art folder, then the placeholder. Any exception in the first step only
            // moves on to the next.
            songArt = MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(artUri))
        } catch (e: Exception) {
        }

        if (songArt == null) {
            val albumArtPath = mSharedPreferences.getString(song.album, "")
            val coverArtFile = File(Constants.APP_DIR_PATH_FOR_ALBUM_ART + song.title)
            val albumArtFile = File(albumArtPath!!)

            if (albumArtFile.exists()) {
                songArt = BitmapLoader.decodeFile(albumArtFile.absolutePath, -1, -1)
            } else if (coverArtFile.exists()) {
                songArt = BitmapLoader.decodeFile(coverArtFile.absolutePath, -1, -1)
            } else {
                // The placeholder is decoded twice: first for its bounds only, then with the
                // sample size that calculateSampleSize picks from those bounds.
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeResource(resources, R.drawable.lockscreen_placeholder, options)
                options.inSampleSize = BitmapLoader.calculateSampleSize(options, -1, -1)
                options.inJustDecodeBounds = false
                songArt = BitmapFactory.decodeResource(resources, R.drawable.lockscreen_placeholder, options)
            }
        }
        // Blur applies to any art found, including the placeholder.
        if (mSharedPreferences.getBoolean("pref_key_blur_lockscreen_art", false) && songArt != null) {
            BlurUtils.active = true
            songArt = BlurUtils.blur(this, songArt)
        }

        val showArt = mSharedPreferences.getBoolean("pref_key_lockscreen_art", true)
        val metadataBuilder = MediaMetadataCompat.Builder()
        // Art is attached only if the lockscreen art preference is on; the text fields are always
        // set.
        if (songArt != null && showArt) {
            metadataBuilder.putBitmap("android.media.metadata.ALBUM_ART", songArt)
        }
        // These strings are the values of MediaMetadataCompat's METADATA_KEY constants for album,
        // artist, title and duration.
        metadataBuilder.putString("android.media.metadata.ALBUM", song.album)
        metadataBuilder.putString("android.media.metadata.ARTIST", song.artist)
        metadataBuilder.putString("android.media.metadata.TITLE", song.title)
        val duration = song.duration
        metadataBuilder.putLong("android.media.metadata.DURATION", duration)

        playbackStateBuilder!!.setActions(822L)
        if (isPlaying) {
            val stateBuilder = playbackStateBuilder!!
            // The position can be -1 when the player cannot report it.
            val position = currentPosition.toLong()
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // Speed 1 while playing lets controllers advance the position from elapsedRealtime on
            // their own; speed 0 while paused freezes it.
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1f, elapsedRealtime)
        } else {
            val stateBuilder = playbackStateBuilder!!
            val position = currentPosition.toLong()
            val elapsedRealtime = SystemClock.elapsedRealtime()
            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, position, 0f, elapsedRealtime)
        }

        val session = mediaSession
        // The playback state is pushed to the session before the metadata.
        if (session != null) {
            val state = playbackStateBuilder!!.build()
            session.setPlaybackState(state)
        }
        val session1 = mediaSession
        if (session1 != null) {
            val metadata = metadataBuilder.build()
            session1.setMetadata(metadata)
        }
    }

}

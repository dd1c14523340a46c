/*
 * Plays the written songs through the home screen and the MusicService it binds. The tests check
 * the service's queue, which shadow player is sounding, the bar's title and the icons. The Player
 * object is the shared driver: launch sets preferences and optional sensors before the activity
 * starts, and the other helpers click views, feed touches to the player's own listener, fire
 * notification and media button intents and send sensor readings. Each step is followed by idling
 * the main looper; Robolectric's paused looper only moves the clock when idled, so these waits are
 * what let delayed work such as fades and long presses happen.
 */
package com.callaza.horizon.services

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar

import android.support.v4.media.session.PlaybackStateCompat

import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.callaza.horizon.EqualizerActivity
import com.callaza.horizon.HomeScreen
import com.callaza.horizon.pro.R
import com.callaza.horizon.settingFragments.PlaybackSettingsFragment
import com.callaza.horizon.ui.home.NewHomeActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor

import java.time.Duration

/** The user's way to the player: the home launched over a few songs, each 10 s long to the players. */
internal object Player {
    /**
     * Serves both as every source's duration and as the wait, in ms, that aFinishedTrackMovesOn
     * uses to get past a track's end.
     */
    const val LENGTH = 10000
    /**
     * In nanoseconds, as sensor event timestamps are. Each reading moves it on by 50 ms, so
     * readings always arrive in time order, also across tests run in the same process.
     */
    private var sensorTime = 1_000_000_000L

    /** Launches the home with [prefs] set first; [sensors] gives the device an accelerometer and a proximity sensor. */
    fun launch(prefs: Map<String, Any> = emptyMap(), sensors: Boolean = false): NewHomeActivity {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(LENGTH, 0) }
        val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        // Boolean and Int values are stored as such; any other value is cast to String, so a value
        // of another type throws ClassCastException.
        for ((key, value) in prefs) if (value is Boolean) editor.putBoolean(key, value)
            else if (value is Int) editor.putInt(key, value) else editor.putString(key, value as String)
        // commit writes at once, so the activity launched below already reads these values.
        editor.commit()
        if (sensors) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
            val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
            // A maximum range of 5 makes a reading of 5 mean uncovered, which is what cover sends
            // at its end.
            shadowOf(proximity).setMaximumRange(5f)
            shadowOf(sensorManager()).addSensor(proximity)
        }
        return HomeScreen.launch(HomeScreen.writeSongs())
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails only where the result is used.
     */
    fun <T> system(name: String): T = RuntimeEnvironment.getApplication().getSystemService(name) as T
    fun sensorManager(): SensorManager = system(Context.SENSOR_SERVICE)

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun tapSong(activity: NewHomeActivity, position: Int) {
        // Needs the all-songs page to be shown and the row at that position to be laid out; the
        // tap starts the list playing from that row.
        val list = HomeScreen.shownPage(activity)!!.requireView().findViewById<RecyclerView>(R.id.all_songs_list)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.song_holder).performClick()
        idle(100)
    }

    fun service(activity: NewHomeActivity): MusicService = activity.service!!

    fun bar(activity: NewHomeActivity) = activity.currentPlayingSongTitle!!.text.toString()

    /**
     * Matches the player's source URI against the content URIs of the queued songs. It gives null
     * when no song matches.
     */
    fun heldBy(service: MusicService, player: MediaPlayer?): String? =
        service.playlist.firstOrNull { it.getContentUri() == shadowOf(player).sourceUri }?.title

    fun heard(service: MusicService): String? = heldBy(service, service.currentPlayer)

    /**
     * The resource id that the view's drawable was created from.
     */
    fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /** Presses a media button: the key as the system hands it to the service's session. */
    fun mediaButton(service: MusicService, keyCode: Int) {
        val session = service.mediaSession!!.mediaSession as MediaSession
        // Reaches the session's private callback stub by reflection and calls its onMediaButton
        // with a media button intent holding only a key-down event for the code, then waits 800
        // ms.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)!!
        val press = stub.javaClass.getDeclaredMethod("onMediaButton", String::class.java, Int::class.java, Int::class.java,
            Intent::class.java, Int::class.java, ResultReceiver::class.java).apply { isAccessible = true }
        press.invoke(stub, "com.android.systemui", 0, 0,
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, null)
        idle(800)
    }

    /** Sends touches at height 300 to the player's own touch listener: (action, x, ms after the first). */
    fun touch(activity: NewHomeActivity, vararg events: Triple<Int, Float, Long>) {
        val view = activity.findViewById<View>(R.id.music_player_layout)
        val listener = shadowOf(view).onTouchListener
        // Event times are in ms after the down time. Before each event, the looper is idled until
        // that time has actually passed, so timeouts such as a long press see the real gap: for
        // events at 0, 10 and 20, it idles 10 ms before each of the last two.
        val down = SystemClock.uptimeMillis()
        for ((action, x, at) in events) {
            val passed = SystemClock.uptimeMillis() - down
            if (at > passed) idle(at - passed)
            listener.onTouch(view, MotionEvent.obtain(down, down + at, action, x, 300f, 0))
        }
    }

    fun fling(activity: NewHomeActivity, toLeft: Boolean) {
        // A left fling runs from x 400 to 200, a right one from 100 to 300: a 200 px move over 20
        // ms, with the middle point at 10 ms.
        val (from, to) = if (toLeft) 400f to 200f else 100f to 300f
        touch(activity, Triple(MotionEvent.ACTION_DOWN, from, 0L), Triple(MotionEvent.ACTION_MOVE, (from + to) / 2, 10L),
            Triple(MotionEvent.ACTION_UP, to, 20L))
        idle(800)
    }

    fun tapPlayer(activity: NewHomeActivity) {
        // Down and up at the same spot, 50 ms apart.
        touch(activity, Triple(MotionEvent.ACTION_DOWN, 200f, 0L), Triple(MotionEvent.ACTION_UP, 200f, 50L))
        idle(700)
    }

    /** Opens the playback settings the way the user does: the settings button, then its entry. */
    fun playbackSettings(activity: NewHomeActivity): PlaybackSettingsFragment {
        activity.findViewById<View>(R.id.open_options).performClick()
        idle()
        // The settings container first holds the main preferences; clicking the playback entry
        // replaces them with PlaybackSettingsFragment in the same container.
        val main = activity.supportFragmentManager.findFragmentById(R.id.settings_fragment) as PreferenceFragmentCompat
        main.findPreference<Preference>("playback_settings")!!.performClick()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.settings_fragment) as PlaybackSettingsFragment
    }

    /** Picks [value] in the list preference [key], as its dialog does. */
    fun choose(fragment: PreferenceFragmentCompat, key: String, value: String) {
        val preference = fragment.findPreference<ListPreference>(key)!!
        // Runs the preference's change listener the way its dialog would, and stores the value
        // only if the listener accepts it.
        if (preference.callChangeListener(value)) preference.value = value
        idle()
    }

    fun sense(type: Int, vararg values: Float) {
        sensorTime += 50_000_000L
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensorManager().getDefaultSensor(type)).setValues(values)
            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(sensorTime).build())
    }

    /** A strong shake: a quarter second of hard accelerometer readings. */
    fun shake() {
        // Seven readings of 25 on each axis, each 50 ms after the last, so 300 ms from the first
        // to the last; each axis reads far above gravity's 9.8.
        repeat(7) { sense(Sensor.TYPE_ACCELEROMETER, 25f, 25f, 25f) }
        idle(800)
    }

    /** Covers the proximity sensor for [ms] with the device lying flat; [near] is the distance it reads. */
    fun cover(ms: Long, near: Float = 0f) {
        // Gravity of 9.8 on the z axis alone means the device is lying flat.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        sense(Sensor.TYPE_PROXIMITY, near)
        idle(ms)
        sense(Sensor.TYPE_PROXIMITY, 5f)
    }
}

/** Each playback job, run from the home screen as the user does it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class PlaybackJobsTest {
    private val titles = listOf("Amber Fields", "Harbour Lights", "Low Tide", "Northbound", "Paper Boats")

    @Test
    fun tappingASongPlaysTheListFromItAndTheBarShowsIt() {
        val activity = Player.launch()
        // Tapping position 2 queues the whole list and starts at "Low Tide".
        Player.tapSong(activity, 2)
        val service = Player.service(activity)
        assertTrue(service.isPlaying)
        assertEquals(titles, service.playlist.map { it.title })
        assertEquals("Low Tide", Player.heard(service))
        assertEquals("Low Tide", Player.bar(activity))
    }

    @Test
    fun playPauseFromTheBarButtonAndATapOnThePlayer() {
        val activity = Player.launch()
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        // The bar's button pauses both the service and its player, and both play icons switch.
        activity.playPauseImage!!.performClick()
        Player.idle(700)
        assertFalse(service.isPlaying)
        assertFalse(service.currentPlayer!!.isPlaying)
        assertEquals(R.drawable.play_button_new, Player.icon(activity.playPauseImage!!))
        assertEquals(R.drawable.play_button, Player.icon(activity.playButton!!))
        // A tap on the player resumes, and both icons go back to pause.
        Player.tapPlayer(activity)
        assertTrue(service.currentPlayer!!.isPlaying)
        assertEquals(R.drawable.pause_new, Player.icon(activity.playPauseImage!!))
        assertEquals(R.drawable.pause_button, Player.icon(activity.playButton!!))
    }

    @Test
    fun nextAndPreviousByFlingNotificationAndMediaButtons() {
        val activity = Player.launch()
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        // Flinging left plays the next song and flinging right the previous one.
        Player.fling(activity, toLeft = true)
        assertEquals("Harbour Lights", Player.heard(service))
        assertEquals("Harbour Lights", Player.bar(activity))
        Player.fling(activity, toLeft = false)
        assertEquals("Amber Fields", Player.bar(activity))

        val notification = shadowOf(Player.system<NotificationManager>(Context.NOTIFICATION_SERVICE)).getNotification(12112)
        // Action 2 is next and action 0 is previous, as the action list checked in
        // theNotificationShowsTheSongAndItsSwipeStopsThePausedService shows.
        notification.actions[2].actionIntent.send()
        Player.idle(800)
        assertEquals("Harbour Lights", Player.bar(activity))
        notification.actions[0].actionIntent.send()
        Player.idle(800)
        assertEquals("Amber Fields", Player.bar(activity))

        Player.mediaButton(service, KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("Harbour Lights", Player.heard(service))
        Player.mediaButton(service, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals("Amber Fields", Player.heard(service))
        assertEquals("Amber Fields", Player.bar(activity))
    }

    @Test
    fun aFinishedTrackMovesOn() {
        val activity = Player.launch(mapOf("pref_key_auto_crossfade" to false))
        Player.tapSong(activity, 1)
        // With crossfade off, waiting 500 ms past the 10 s track from index 1 must leave index 2
        // playing.
        Player.idle(Player.LENGTH + 500L)
        assertEquals("Low Tide", Player.heard(Player.service(activity)))
        assertEquals("Low Tide", Player.bar(activity))
        assertTrue(Player.service(activity).isPlaying)
    }

    @Test
    fun longPressAndDragSeeksWhileTheVolumeDips() {
        val activity = Player.launch()
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        val player = service.currentPlayer!!
        val start = player.currentPosition
        val view = activity.findViewById<View>(R.id.music_player_layout)
        val listener = shadowOf(view).onTouchListener
        val down = SystemClock.uptimeMillis()
        listener.onTouch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        // Holding for 1300 ms with no move enters seeking, and the volume dips to 0.15 give or
        // take 0.1.
        Player.idle(1300)
        assertTrue(activity.isSeeking)
        assertEquals(0.15f, shadowOf(player).leftVolume, 0.1f)
        // 150 px of the 600 px that span the track: a quarter of 10 s on.
        listener.onTouch(view, MotionEvent.obtain(down, down + 1400, MotionEvent.ACTION_MOVE, 250f, 300f, 0))
        Player.idle()
        assertTrue(player.currentPosition >= start + 2500)
        listener.onTouch(view, MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 250f, 300f, 0))
        Player.idle(800)
        assertFalse(activity.isSeeking)
        // Letting go ends seeking and brings the volume back to full while playback goes on.
        assertEquals(1f, shadowOf(player).leftVolume, 0.1f)
        assertTrue(player.isPlaying)
    }

    @Test
    fun theNotificationShowsTheSongAndItsSwipeStopsThePausedService() {
        val activity = Player.launch()
        Player.tapSong(activity, 3)
        val service = Player.service(activity)
        val notification = shadowOf(Player.system<NotificationManager>(Context.NOTIFICATION_SERVICE)).getNotification(12112)
        // The three actions are previous, play and next, in that order, each with its own intent
        // action.
        assertEquals(listOf("com.callaza.action.previous", "com.callaza.action.play", "com.callaza.action.next"),
            notification.actions.map { shadowOf(it.actionIntent).savedIntent.action })
        assertEquals(listOf("Previous", "Pause", "Next"), notification.actions.map { it.title })
        assertEquals(NewHomeActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Title and text come from the session's metadata (the host's framework controller gives none back).
        assertEquals(service.mediaSession!!.sessionToken.token,
            notification.extras.getParcelable<MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.mediaSession!!.controller.playbackState.state)
        assertEquals("Northbound", service.currentSong!!.title)

        activity.playPauseImage!!.performClick()
        Player.idle(700)
        val paused = shadowOf(Player.system<NotificationManager>(Context.NOTIFICATION_SERVICE)).getNotification(12112)
        assertEquals("Play", paused.actions[1].title)
        // Once paused, the notification's action 1 reads "Play", and its delete intent makes the
        // service stop itself.
        paused.deleteIntent.send()
        Player.idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aQuickPauseAndResumeOnlyFadesInAndBringsNoCrossfadeWhenItIsOff() {
        val activity = Player.launch(mapOf("pref_key_auto_crossfade" to false))
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        activity.playPauseImage!!.performClick()
        // Resumes 230 ms after the pause.
        Player.idle(230)
        activity.playPauseImage!!.performClick()
        // Only the resume's fade-in sets the volume: the pause's fade-out ends with it.
        val volumes = (0 until 40).map { Player.idle(10); shadowOf(service.currentPlayer).leftVolume }
        // The 40 samples taken 10 ms apart must never fall, so only a fade-in is seen.
        assertEquals(volumes.sorted(), volumes)
        Player.idle(7000)
        // playerB stays silent for 7 s, which the test takes to mean that no crossfade began with
        // crossfade off.
        assertFalse(service.playerB!!.isPlaying)
    }

    @Test
    fun aDestroyedServiceGivesBackTheAudioFocusAndTheShakeSensor() {
        Player.launch(mapOf("pref_key_shake_option" to "0"), sensors = true)
        val created = Robolectric.buildService(MusicService::class.java).create()
        val service = created.get()
        // Shake option "0" is set before this service is created, and creating it registers its
        // shake detector.
        assertTrue(shadowOf(Player.sensorManager()).hasListener(service.shakeDetector))
        created.destroy()
        assertFalse(shadowOf(Player.sensorManager()).hasListener(service.shakeDetector))
        // The focus given back has the service itself as its listener.
        assertEquals(service, shadowOf(Player.system<AudioManager>(Context.AUDIO_SERVICE)).lastAbandonedAudioFocusListener)
    }

    @Test
    fun focusLossDuckingHeadphonesAndBluetooth() {
        val activity = Player.launch()
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        val audio = Player.system<AudioManager>(Context.AUDIO_SERVICE)
        val focus = shadowOf(audio).lastAudioFocusRequest.listener
        // A full focus loss pauses the player; resumePlayback brings playback back for the steps
        // below.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        Player.idle(700)
        assertFalse(service.currentPlayer!!.isPlaying)
        service.resumePlayback()
        Player.idle(700)

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        Player.idle(600)
        // Ducking lowers the music stream from 12 to 5, and regaining focus restores exactly 12
        // and keeps playing.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        Player.idle(600)
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(service.isPlaying)

        val app = RuntimeEnvironment.getApplication()
        // A becoming-noisy broadcast pauses playback and switches the bar icon to play.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        Player.idle(700)
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.play_button_new, Player.icon(activity.playPauseImage!!))
        // A Bluetooth connection resumes playback, and a disconnection pauses it again.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        Player.idle(700)
        assertTrue(service.currentPlayer!!.isPlaying)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        Player.idle(700)
        assertFalse(service.currentPlayer!!.isPlaying)
    }

    @Test
    fun theSleepTimerPausesPlaybackAtItsTime() {
        val activity = Player.launch()
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        Player.playbackSettings(activity).findPreference<Preference>("pref_key_sleep_timer")!!.performClick()
        Player.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.sleep_timer_hrs)!!.setText("0")
        dialog.findViewById<EditText>(R.id.sleep_timer_min)!!.setText("0")
        dialog.findViewById<EditText>(R.id.sleep_timer_sec)!!.setText("5")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Player.idle()
        val alarms = shadowOf(Player.system<AlarmManager>(Context.ALARM_SERVICE))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // 0 h, 0 min and 5 s give an alarm due about 5000 ms from now, give or take 1000 ms.
        assertEquals(5000.0, (alarm.triggerAtMs - System.currentTimeMillis()).toDouble(), 1000.0)
        assertTrue(service.isPlaying)
        // Firing the alarm pauses both the service and its player.
        alarms.fireAlarm(alarm)
        Player.idle(700)
        assertFalse(service.isPlaying)
        assertFalse(service.currentPlayer!!.isPlaying)
    }

    @Test
    fun shakingDoesWhatTheShakePreferenceSays() {
        val activity = Player.launch(sensors = true)
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        Player.shake()
        // With no shake option stored, a shake leaves the song as it was.
        assertEquals("Amber Fields", Player.heard(service))
        val settings = Player.playbackSettings(activity)
        Player.choose(settings, "pref_key_shake_option", "0")
        Player.shake()
        // Option "0" makes a shake move to the next song.
        assertEquals("Harbour Lights", Player.heard(service))
        Player.choose(settings, "pref_key_shake_option", "2")
        Player.shake()
        // Option "2" makes each shake toggle between pause and play.
        assertFalse(service.currentPlayer!!.isPlaying)
        Player.shake()
        assertTrue(service.currentPlayer!!.isPlaying)
        Player.choose(settings, "pref_key_shake_option", "1")
        Player.shake()
        assertTrue(service.isPlaying)
        // With option "1", playback goes on and the sounding player holds the queue's current
        // song.
        assertEquals(service.playlist[service.currentIndex].title, Player.heard(service))
        Player.choose(settings, "pref_key_shake_option", "3")
        val before = Player.heard(service)
        Player.shake()
        // Option "3" changes neither the song nor the playing state.
        assertEquals(before, Player.heard(service))
        assertTrue(service.currentPlayer!!.isPlaying)
    }

    @Test
    fun handWavesToggleSkipAndGoBackMoreThanOnce() {
        val activity = Player.launch(mapOf("pref_key_hand_wave" to true), sensors = true)
        Player.tapSong(activity, 2)
        val service = Player.service(activity)
        // A 600 ms cover toggles play and pause, a single 100 ms cover skips, and two 100 ms
        // covers 100 ms apart go back. Starting at "Low Tide": skip gives "Northbound", then going
        // back twice gives "Low Tide" and "Harbour Lights".
        Player.cover(600)
        Player.idle(700)
        assertFalse(service.currentPlayer!!.isPlaying)
        Player.cover(600)
        Player.idle(700)
        assertTrue(service.currentPlayer!!.isPlaying)
        Player.cover(100)
        Player.idle(1500)
        assertEquals("Northbound", Player.heard(service))
        for (expected in listOf("Low Tide", "Harbour Lights")) {
            Player.cover(100)
            Player.idle(100)
            Player.cover(100)
            Player.idle(1500)
            assertEquals(expected, Player.heard(service))
            assertEquals(expected, Player.bar(activity))
        }
    }

    @Test
    fun aWaveIsReadFromANearDistanceAndAfterAnUncoverWhileTilted() {
        val activity = Player.launch(mapOf("pref_key_hand_wave" to true), sensors = true)
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        // A sensor whose near reading is 4 of its 5 cm.
        Player.cover(100, near = 4f)
        Player.idle(1500)
        assertEquals("Harbour Lights", Player.heard(service))
        // Covered lying flat, uncovered tilted: the next cover lying flat is a new wave.
        Player.sense(Sensor.TYPE_PROXIMITY, 0f)
        Player.sense(Sensor.TYPE_ACCELEROMETER, 9.8f, 0f, 0f)
        Player.sense(Sensor.TYPE_PROXIMITY, 5f)
        Player.idle(500)
        Player.cover(100)
        Player.idle(1500)
        // The next cover while flat is read as a new wave and skips from "Harbour Lights" to "Low
        // Tide".
        assertEquals("Low Tide", Player.heard(service))
        assertTrue(service.isPlaying)
    }

    @Test
    fun anAudioFileOpenedFromAnotherAppPlays() {
        val home = Player.launch()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val id = Player.service(home).contentResolver.query(uri, arrayOf("_id", "title"), null, null, null)!!.use {
            // Reads rows until moveToNext fails, mapping each title to its id, then takes the id
            // of "Paper Boats".
            generateSequence { if (it.moveToNext()) it.getString(1) to it.getLong(0) else null }.toMap()["Paper Boats"]!!
        }
        val intent = Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(uri, id))
        // A second home is started by an ACTION_VIEW intent for the song's content URI; it uses
        // the same service, whose queue becomes just that song.
        val opened = Robolectric.buildActivity(NewHomeActivity::class.java, intent).setup().get()
        Player.idle(300)
        val service = Player.service(home)
        assertTrue(service.isPlaying)
        assertEquals(listOf("Paper Boats"), service.playlist.map { it.title })
        assertEquals("Paper Boats", Player.heard(service))
        assertEquals("Paper Boats", Player.bar(opened))
    }

    @Test
    fun theEqualizerScreenChangesTheServiceEffects() {
        val activity = Player.launch()
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        // Two 40 ms taps starting 100 ms apart make a double tap, which starts EqualizerActivity.
        Player.touch(activity, Triple(MotionEvent.ACTION_DOWN, 200f, 0L), Triple(MotionEvent.ACTION_UP, 200f, 40L),
            Triple(MotionEvent.ACTION_DOWN, 200f, 100L), Triple(MotionEvent.ACTION_UP, 200f, 140L))
        val eqIntent = shadowOf(activity).nextStartedActivity
        assertEquals(EqualizerActivity::class.java.name, eqIntent.component!!.className)
        val eq = Robolectric.buildActivity(EqualizerActivity::class.java, eqIntent).setup().get()

        val volume = eq.findViewById<SeekBar>(R.id.volume_seekbar)
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 40, true)
        Player.idle()
        // Volume progress 40 gives a player volume of 0.4.
        assertEquals(0.4f, shadowOf(service.currentPlayer).leftVolume, 0.001f)

        val range = service.equalizerController!!.equalizerA!!.bandLevelRange
        val band = eq.findViewById<SeekBar>(R.id.equalizer_band_2)
        band.progress = 80
        shadowOf(band).onSeekBarChangeListener.onProgressChanged(band, 80, true)
        Player.idle()
        // The range width is divided by 100 in integer arithmetic before it is scaled. For a range
        // of -1500 to 1500: 3000 / 100 = 30, 80 × 30 = 2400, 2400 - 1500 = 900.
        val level = 80 * ((range[1] - range[0]) / 100) + range[0]
        for (equalizer in listOf(service.equalizerController!!.equalizerA, service.equalizerController!!.equalizerB)) {
            // The seek bar named equalizer_band_2 sets band index 1, on both equalizer A and
            // equalizer B.
            assertEquals(level.toShort(), equalizer!!.getBandLevel(1))
        }

        val bass = eq.findViewById<SeekBar>(R.id.bass_seekbar)
        shadowOf(bass).onSeekBarChangeListener.onProgressChanged(bass, 700, true)
        val virtualizer = eq.findViewById<SeekBar>(R.id.virtualizer_seekbar)
        shadowOf(virtualizer).onSeekBarChangeListener.onProgressChanged(virtualizer, 300, true)
        // Bass and virtualizer are set up with the players: the next service has them.
        val next = Robolectric.buildService(MusicService::class.java).create().get()
        assertEquals(700.toShort(), next.equalizerController!!.bassBoostA!!.roundedStrength)
        assertEquals(300.toShort(), next.equalizerController!!.virtualizerB!!.roundedStrength)
        assertEquals(level.toShort(), next.equalizerController!!.equalizerC!!.getBandLevel(1))
    }

    @Test
    fun repeatAndShuffleFromTheHomeReachTheService() {
        val activity = Player.launch()
        Player.tapSong(activity, 0)
        val service = Player.service(activity)
        activity.findViewById<View>(R.id.repeat_icon).performClick()
        // The first tap sets repeat mode 2 and makes all three players loop; the second sets mode
        // 3 and stops the looping.
        assertEquals(2, service.repeatMode)
        assertTrue(listOf(service.playerA, service.playerB, service.playerC).all { it!!.isLooping })
        activity.findViewById<View>(R.id.repeat_icon).performClick()
        assertEquals(3, service.repeatMode)
        assertFalse(service.playerA!!.isLooping)
        activity.findViewById<View>(R.id.shuffle_icon).performClick()
        assertEquals(2, service.shuffleMode)
        // Shuffle order is a permutation of the five queue indexes, and the entry at shuffleIndex
        // is the current song.
        assertEquals((0..4).toSet(), service.shuffleOrder.toSet())
        assertEquals(service.currentIndex, service.shuffleOrder[service.shuffleIndex])
        // Player B holds the song that comes next in shuffle order; the modulo by 5 wraps around
        // to the start of the order.
        val next = service.shuffleOrder[(service.shuffleIndex + 1) % 5]
        assertEquals(titles[next], Player.heldBy(service, service.playerB))
    }
}

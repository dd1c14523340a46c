/*
 * Opens the settings from NewHomeActivity under Robolectric and checks what each preference or
 * side screen leaves behind. That covers stored SharedPreferences values, summaries, started
 * activities, scheduled alarms, local broadcasts, window flags and the settings background bitmap.
 * Helpers open the settings host fragment, look up the preference screen currently in its
 * container, stand in for taps and list choices, and idle the main looper so posted work has run
 * before each check. The background image does not appear from idling alone, so waitFor polls for
 * it against a wall-clock limit. MusicService, MediaStoreSync and EqualizerActivity are built
 * directly to check that they read the same preferences the screens write.
 */
package com.callaza.horizon.settingFragments

import android.app.Activity
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference

import com.callaza.horizon.EqualizerActivity
import com.callaza.horizon.Hints
import com.callaza.horizon.HomeScreen
import com.callaza.horizon.pro.R
import com.callaza.horizon.services.MusicService
import com.callaza.horizon.ui.AboutActivity
import com.callaza.horizon.ui.SkinsActivity
import com.callaza.horizon.ui.home.NewHomeActivity

import media.MediaStoreSync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The settings screens and the side screens, run from the home screen as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class SettingsJobsTest {
    /**
     * Advances the main looper's clock by 200 ms, running anything posted or delayed within that
     * span, such as the work a click schedules.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Polls done, alternating 50 ms of looper time with 10 ms of real sleep so that work on other
     * threads can post back; it fails with "waited for <what>" once 10 s of wall-clock time has
     * passed.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            // This check comes before idling, so a condition that is never met ends the test
            // instead of looping forever.
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun prefs(c: Context) = PreferenceManager.getDefaultSharedPreferences(c)

    /**
     * The cast fails if the fragment the button adds under "FRAGMENT_TAG" is not a
     * SettingsActivity.
     */
    private fun openSettings(a: NewHomeActivity): SettingsActivity {
        a.openSettingsButton!!.performClick()
        idle()
        return a.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG") as SettingsActivity
    }

    /**
     * Subscreens replace the fragment in R.id.settings_fragment, so this looks the screen up fresh
     * on every call instead of keeping a reference.
     */
    private fun screen(a: NewHomeActivity) =
        a.supportFragmentManager.findFragmentById(R.id.settings_fragment) as PreferenceFragmentCompat

    /**
     * Returns the screen shown after the tap, which is a subscreen when the key opens one.
     */
    private fun click(a: NewHomeActivity, key: String): PreferenceFragmentCompat {
        screen(a).findPreference<Preference>(key)!!.performClick()
        idle()
        return screen(a)
    }

    /** What the list dialog does with the entry the user taps. */
    private fun choose(f: PreferenceFragmentCompat, key: String, value: String) {
        val pref = f.findPreference<ListPreference>(key)!!
        // The value is stored only if the change listener accepts it, just as a tap in the list
        // dialog would store it, but without showing the dialog.
        if (pref.callChangeListener(value)) pref.value = value
        idle()
    }

    /**
     * toString turns a null summary into the text "null".
     */
    private fun summary(f: PreferenceFragmentCompat, key: String) = f.findPreference<Preference>(key)!!.summary.toString()

    /**
     * Returns the most recently shown dialog; the cast fails if it is not an androidx AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Local broadcasts of the given actions, as the service would receive them. */
    private fun record(c: Context, vararg actions: String): MutableList<Intent> {
        // Intents are appended in the order they are sent, and the tests remove them from the
        // front, so the order of the steps matters.
        val got = mutableListOf<Intent>()
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        LocalBroadcastManager.getInstance(c).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { got.add(intent) }
        }, filter)
        return got
    }

    /** The colour the settings background shows, and whether it is a blurred (scaled down) bitmap. */
    private fun background(host: SettingsActivity): Pair<Int, Int> {
        // The cast needs a bitmap background, so callers wait for one first. A blurred background
        // is scaled down, so its width is smaller than the unblurred one.
        val bitmap = (host.requireView().background as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2) to bitmap.width
    }

    private fun skinColour(c: Context, skin: Int): Int {
        // Finds drawable "normal" plus the skin number by reflection on R.drawable, e.g. skin 11
        // gives R.drawable.normal11; a number with no such field throws.
        val b = BitmapFactory.decodeResource(c.resources, R.drawable::class.java.getField("normal$skin").getInt(null))
        return b.getPixel(b.width / 2, b.height / 2)
    }

    private fun press(bar: SeekBar, key: Int) {
        // Only key-down is sent; the SeekBar moves its progress by one key step, as a hardware
        // arrow key would.
        bar.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
    }

    @Test
    fun settingsOpenOverThePlayerAndBackLeavesEachScreen() {
        val a = HomeScreen.launch(HomeScreen.writeSongs())
        val host = openSettings(a)
        assertTrue(host.requireView().isShown)
        assertTrue(screen(a) is SettingsMainFragment)
        // The default skin, normal11, unblurred.
        waitFor("the skin background") { host.view?.background is BitmapDrawable }
        assertEquals(skinColour(a, 11), background(host).first)

        assertTrue(click(a, "interface_settings") is InterfaceSettingsFragment)
        // Back pops the subscreen first, then the main screen, then removes the host, while the
        // home activity keeps running.
        a.onBackPressed(); idle()
        assertTrue(screen(a) is SettingsMainFragment)
        assertTrue(click(a, "playback_settings") is PlaybackSettingsFragment)
        a.onBackPressed(); idle()
        assertTrue(screen(a) is SettingsMainFragment)
        a.onBackPressed(); idle()
        assertNull(a.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun mainScreenOpensHintsAboutRatingAndSharing() {
        val a = HomeScreen.launch(HomeScreen.writeSongs())
        openSettings(a)
        // Each nextStartedActivity call takes one intent off the queue, so clearing it first means
        // the reads below see only these clicks.
        shadowOf(a).clearNextStartedActivities()
        click(a, "hints_activity")
        assertEquals(Hints::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        click(a, "about_activity")
        assertEquals(AboutActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        click(a, "rate_this_app")
        val rate = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.callaza.horizon.pro", rate.dataString)
        click(a, "share_this_app")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=com.callaza.horizon.pro"))
    }

    @Test
    fun interfaceScreenSetsSkinBackgroundFullScreenAndStartupPage() {
        val a = HomeScreen.launch(HomeScreen.writeSongs())
        val host = openSettings(a)
        val f = click(a, "interface_settings")
        waitFor("the skin background") { host.view?.background is BitmapDrawable }
        // The unblurred width is kept to compare with the blurred bitmap later.
        val plainWidth = background(host).second

        // Skins: a built-in skin.
        shadowOf(a).clearNextStartedActivities()
        f.findPreference<Preference>("skin_activity")!!.performClick()
        val skinsIntent = shadowOf(a).nextStartedActivity
        assertEquals(SkinsActivity::class.java.name, skinsIntent.component!!.className)
        // SkinsActivity is built from the very intent the preference started.
        val skins = Robolectric.buildActivity(SkinsActivity::class.java, skinsIntent).setup().get()
        val grid = skins.findViewById<GridView>(R.id.skins_grid)
        // The tap on grid position 2 is stored as selected.skin 2.
        grid.performItemClick(null, 2, 2)
        assertEquals(2, prefs(a).getInt("selected.skin", -1))
        assertTrue(skins.isFinishing)

        // Blur: the background is that skin, scaled down.
        f.findPreference<Preference>("pref_key_blur_background")!!.performClick()
        // With blur on, the test expects drawable normal3 for the stored skin 2, at a width below
        // plainWidth.
        waitFor("the blurred skin 3") { background(host).let { it.first == skinColour(a, 3) && it.second < plainWidth } }
        // No background image: the plain background.
        f.findPreference<Preference>("pref_key_show_background_image")!!.performClick()
        waitFor("the plain background") { host.requireView().background is GradientDrawable }

        // Full screen, on and off.
        f.findPreference<Preference>("pref_key_full_screen")!!.performClick()
        // Each click toggles FLAG_FULLSCREEN on the home activity's window.
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        f.findPreference<Preference>("pref_key_full_screen")!!.performClick()
        assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Startup screen: stored as the home reads it, and its summary follows.
        assertEquals("All songs", summary(f, "pref_key_startup_screen"))
        // The stored value "4" maps to the summary "Playlists".
        choose(f, "pref_key_startup_screen", "4")
        assertEquals("Playlists", summary(f, "pref_key_startup_screen"))
        assertEquals("4", prefs(a).getString("pref_key_startup_screen", null))
    }

    @Test
    fun playbackScreenSetsTimerGesturesShortTracksAndFades() {
        val a = HomeScreen.launch(HomeScreen.writeSongs())
        openSettings(a)
        var f = click(a, "playback_settings")
        // The alarm manager's shadow records the alarms that are scheduled and cancelled.
        val alarms = shadowOf(a.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals("not set", summary(f, "pref_key_sleep_timer"))

        // Sleep timer: set 10 minutes.
        f.findPreference<Preference>("pref_key_sleep_timer")!!.performClick(); idle()
        var d = dialog()
        // The fields take text with leading zeros, as a user types it.
        d.findViewById<EditText>(R.id.sleep_timer_hrs)!!.setText("00")
        d.findViewById<EditText>(R.id.sleep_timer_min)!!.setText("10")
        d.findViewById<EditText>(R.id.sleep_timer_sec)!!.setText("00")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("10:00 left", summary(f, "pref_key_sleep_timer"))
        // 10 minutes × 60,000 ms = 600,000 ms is stored as the timer length.
        assertEquals(600000L, prefs(a).getLong("SLEEP_TIMER_TIME_KEY", -1))
        val alarm = alarms.nextScheduledAlarm!!
        // The trigger time is about now plus 600,000 ms, with 5 s allowed for the time the test
        // itself takes.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 600000) < 5000)
        assertEquals("com.callaza.ACTION_SET_ALART_AT_TIME", shadowOf(alarm.operation).savedIntent.action)

        // Reset: the alarm is cancelled.
        f.findPreference<Preference>("pref_key_sleep_timer")!!.performClick(); idle()
        d = dialog()
        // The negative button resets the timer.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals("not set", summary(f, "pref_key_sleep_timer"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(-1L, prefs(a).getLong("SLEEP_TIMER_TIME_KEY", -1))

        // Shake: the service is told, the summary follows.
        val sent = record(a, "com.callaza.TOGGLE_SHAKE_DETECTION", "hand.wave.gesture.start", "hand.wave.gesture.stop")
        choose(f, "pref_key_shake_option", "0")
        // Option "0" sends enable_shake set to true.
        assertTrue(sent.removeAt(0).getBooleanExtra("enable_shake", false))
        assertEquals("On shake: Next song", summary(f, "pref_key_shake_option"))
        assertEquals("0", prefs(a).getString("pref_key_shake_option", null))

        // Hand wave: started, with its dialog once; "Close" with the box ticked keeps it away.
        f.findPreference<Preference>("pref_key_hand_wave")!!.performClick(); idle()
        assertEquals("hand.wave.gesture.start", sent.removeAt(0).action)
        d = dialog()
        assertTrue(d.isShowing)
        d.findViewById<CheckBox>(R.id.dialog_do_not_show_again)!!.isChecked = true
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(prefs(a).getBoolean("pref_key_hand_wave", false))
        f.findPreference<Preference>("pref_key_hand_wave")!!.performClick(); idle()
        assertEquals("hand.wave.gesture.stop", sent.removeAt(0).action)
        f.findPreference<Preference>("pref_key_hand_wave")!!.performClick(); idle()
        assertEquals("hand.wave.gesture.start", sent.removeAt(0).action)
        // The latest dialog is still d, so the third tap showed no new dialog after "do not show
        // again" was ticked.
        assertTrue(dialog() === d)

        // Ignore short tracks: the library's minimum length follows.
        choose(f, "pref_key_ignore_short_tracks", "3")
        assertEquals("Hide tracks shorter than: 60 seconds", summary(f, "pref_key_ignore_short_tracks"))
        assertEquals(60000L, MediaStoreSync().minDuration(a))

        // Crossfade and fades, as the service reads them.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        // This tap turns auto crossfade off from its default of on.
        f.findPreference<Preference>("pref_key_auto_crossfade")!!.performClick()
        assertFalse(service.isAutoCrossfadeEnabled)
        choose(f, "pref_key_manual_crossfade", "2")
        // Setting the value directly stores 6000 ms without going through the seek bar.
        f.findPreference<SeekBarPreference>("pref_key_crossfade_length")!!.value = 6000
        assertEquals(6000, service.crossfadeDuration)
        f.findPreference<Preference>("pref_key_fade_seek")!!.performClick()
        f.findPreference<Preference>("pref_key_fade_play")!!.performClick()
        assertFalse(service.isFadeSeekEnabled || service.isFadePlayEnabled)
    }

    @Test
    fun sleepTimerSummaryIsRightWhenTheScreenReopens() {
        val a = HomeScreen.launch(HomeScreen.writeSongs())
        openSettings(a)
        var f = click(a, "playback_settings")
        // A field left empty sets nothing.
        f.findPreference<Preference>("pref_key_sleep_timer")!!.performClick(); idle()
        var d = dialog()
        // Hours and seconds are left empty, so confirming sets nothing.
        d.findViewById<EditText>(R.id.sleep_timer_min)!!.setText("05")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("not set", summary(f, "pref_key_sleep_timer"))
        assertEquals(-1L, prefs(a).getLong("SLEEP_TIMER_TIME_KEY", -1))

        // Set 1 h 30 m, then a timer set 20 minutes ago: reopening shows what is left.
        f.findPreference<Preference>("pref_key_sleep_timer")!!.performClick(); idle()
        d = dialog()
        d.findViewById<EditText>(R.id.sleep_timer_hrs)!!.setText("01")
        d.findViewById<EditText>(R.id.sleep_timer_min)!!.setText("30")
        d.findViewById<EditText>(R.id.sleep_timer_sec)!!.setText("00")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        // The summary shows hours once the timer reaches an hour: 1:30:00.
        assertEquals("1:30:00 left", summary(f, "pref_key_sleep_timer"))
        a.onBackPressed(); idle()
        f = click(a, "playback_settings")
        // Reopening the screen allows 1:30:00 or 1:29:5x, in case a second or more has passed.
        assertTrue(summary(f, "pref_key_sleep_timer"), summary(f, "pref_key_sleep_timer").matches(Regex("1:(30:00|29:5\\d) left")))
        // The saving time is moved 100 minutes back, which is more than the 90-minute timer, so
        // nothing is left and the summary reads "not set".
        prefs(a).edit().putLong("SLEEP_TIMER_SAVING_TIME_KEY", System.currentTimeMillis() - 100 * 60000).apply()
        a.onBackPressed(); idle()
        f = click(a, "playback_settings")
        assertEquals("not set", summary(f, "pref_key_sleep_timer"))
    }

    @Test
    // Decoding a file in native graphics needs java.io opened to Robolectric; the legacy bitmaps keep the size.
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun skinOfOwnImageIsKeptAndShownAndStartupSummaryFollowsTheStoredPage() {
        val a = HomeScreen.launch(HomeScreen.writeSongs())
        // The stored startup page "5" is shown as "Folders".
        prefs(a).edit().putString("pref_key_startup_screen", "5").apply()
        val host = openSettings(a)
        val f = click(a, "interface_settings")
        assertEquals("Folders", summary(f, "pref_key_startup_screen"))

        shadowOf(a).clearNextStartedActivities()
        f.findPreference<Preference>("skin_activity")!!.performClick()
        val controller = Robolectric.buildActivity(SkinsActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        val skins = controller.get()
        // The add button starts ACTION_GET_CONTENT for a result.
        skins.findViewById<android.view.View>(R.id.skins_add).performClick()
        val pick = shadowOf(skins).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = File(a.cacheDir, "own.png")
        // A 40×20 PNG is written into the cache so that the picker result has a real file to copy.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image)
        shadowOf(skins).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The stored set holds one path, the file exists, and the skin is selected as 14.
        val kept = prefs(a).getStringSet("skins", null)!!
        assertEquals(1, kept.size)
        assertTrue(File(kept.first()).exists())
        assertEquals(14, prefs(a).getInt("selected.skin", -1))
        assertTrue(skins.isFinishing)

        // Background image off and on again: the own image.
        f.findPreference<Preference>("pref_key_show_background_image")!!.performClick()
        waitFor("the plain background") { host.requireView().background is GradientDrawable }
        f.findPreference<Preference>("pref_key_show_background_image")!!.performClick()
        // The width of 40 tells the test's own image apart from the built-in skins.
        waitFor("the own image") { (host.view?.background as? BitmapDrawable)?.bitmap?.width == 40 }
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp-mdpi")
    fun hintsScrollToTheWaveHintAndAboutShowsTheVersion() {
        val a = HomeScreen.launch(HomeScreen.writeSongs())
        openSettings(a)
        var f = click(a, "playback_settings")
        shadowOf(a).clearNextStartedActivities()
        f.findPreference<Preference>("pref_key_hand_wave")!!.performClick(); idle()
        // The dialog's positive button stores the do-not-show key and starts Hints.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(prefs(a).getBoolean("com.callaza.DO_NOT_SHOW_WAVE_GESTURE_DIALOG_KEY", false))
        val hints = Robolectric.buildActivity(Hints::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The scroll is animated: let it end, then draw the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val root = hints.window.decorView
        // Drawing the decor view into an offscreen bitmap runs the draw pass before the sizes and
        // scroll are read.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        val list = hints.findViewById<android.view.ViewGroup>(R.id.hints_list)
        val last = list.getChildAt(list.childCount - 1) as TextView
        assertTrue(last.text.startsWith("Wave your hand"))
        val scroll = hints.findViewById<ScrollView>(R.id.hints_scroll)
        assertTrue(scroll.scrollY > 0)
        // scrollY equals the list height minus the viewport height, the furthest the view can
        // scroll, so the wave hint at the bottom is in view.
        assertEquals(list.height - scroll.height, scroll.scrollY)

        a.onBackPressed(); idle()
        f = click(a, "about_activity")
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val text = about.findViewById<TextView>(R.id.about_version).text.toString()
        assertTrue(text, text.startsWith(a.getString(R.string.app_name)) && text.endsWith(com.callaza.horizon.BuildConfig.VERSION_NAME))
    }

    @Test
    fun equalizerKeepsItsChoicesInThePreferencesTheServiceReads() {
        val a = HomeScreen.launch(HomeScreen.writeSongs())
        // The receiver is registered before the equalizer opens so that its first broadcasts are
        // caught.
        val sent = record(a, "com.callaza.horizon.UPDATE_BAND_LEVEL", "com.callaza.horizon.VOLUME",
            "com.callaza.horizon.DISABLE_EQUALIZER")
        var eq = Robolectric.buildActivity(EqualizerActivity::class.java, Intent(a, EqualizerActivity::class.java)).setup()
        val e = eq.get()
        val band = e.findViewById<SeekBar>(R.id.equalizer_band_1)
        press(band, KeyEvent.KEYCODE_DPAD_RIGHT); idle()
        assertTrue(band.progress > 60)
        assertEquals(band.progress, prefs(a).getInt("slider_one", -1))
        // After a manual band change, current_preset is stored as -1.
        assertEquals(-1, prefs(a).getInt("current_preset", 0))
        // The first band is sent as band_number 0; the default of 9 shows whether the extra is
        // missing.
        assertEquals(0.toShort(), sent.removeAt(0).getShortExtra("band_number", 9))
        val bass = e.findViewById<SeekBar>(R.id.bass_seekbar)
        val virtualizer = e.findViewById<SeekBar>(R.id.virtualizer_seekbar)
        val volume = e.findViewById<SeekBar>(R.id.volume_seekbar)
        press(bass, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(virtualizer, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(volume, KeyEvent.KEYCODE_DPAD_LEFT); idle()
        assertTrue(bass.progress > 550 && virtualizer.progress > 100 && volume.progress < 100)
        assertEquals(bass.progress, prefs(a).getInt("bass", -1))
        assertEquals(virtualizer.progress, prefs(a).getInt("virtualizer", -1))
        // Volume is stored and sent as progress / 100, e.g. progress 95 gives 0.95.
        assertEquals(volume.progress / 100f, prefs(a).getFloat("volume", -1f))
        assertEquals(volume.progress / 100f, sent.removeAt(0).getFloatExtra("volume", -1f))
        e.findViewById<SwitchCompat>(R.id.equalizer_switch).performClick(); idle()
        assertEquals("com.callaza.horizon.DISABLE_EQUALIZER", sent.last().action)
        // The activity is torn down fully, so the reopened one can only show what was kept in the
        // preferences.
        eq.pause().stop().destroy()

        // Reopened, the screen shows what was kept; a service starting its players applies it.
        eq = Robolectric.buildActivity(EqualizerActivity::class.java, Intent(a, EqualizerActivity::class.java)).setup()
        assertFalse(eq.get().findViewById<SwitchCompat>(R.id.equalizer_switch).isChecked)
        assertEquals(bass.progress, eq.get().findViewById<SeekBar>(R.id.bass_seekbar).progress)
        assertEquals(band.progress, eq.get().findViewById<SeekBar>(R.id.equalizer_band_1).progress)
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        assertEquals(volume.progress / 100f, service.volume)
        // The switch was turned off, so applying the presets leaves equalizerA disabled.
        service.applyEqualizerPresets()
        assertFalse(service.equalizerController!!.equalizerA!!.enabled)
    }
}

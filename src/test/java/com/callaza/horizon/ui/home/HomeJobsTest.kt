/*
 * Drives the home activity through Robolectric as a user would (launching, swiping pages, tapping
 * the player bars, dragging the sliding panel, pressing back) and then checks views, preferences
 * and the bound music service. Most tests start with HomeScreen.launch over songs from
 * HomeScreen.writeSongs and then call reopen, which builds a fresh NewHomeActivity and waits for
 * its library sync. Each later launch therefore sees the preferences and databases the earlier
 * ones left. Looper time only moves when a test calls idle or idleFor, so each action is followed
 * by one of them before anything is asserted.
 */
package com.callaza.horizon.ui.home

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.callaza.horizon.HomeScreen
import com.callaza.horizon.Hints
import com.callaza.horizon.NowPlayingFragment
import com.callaza.horizon.Utility
import com.callaza.horizon.data.source.Databases
import com.callaza.horizon.pro.R
import com.callaza.horizon.services.MusicService
import com.callaza.horizon.settingFragments.SettingsActivity
import com.callaza.horizon.ui.FolderFragment
import com.callaza.horizon.ui.PlayListFragment
import com.callaza.horizon.ui.album.AlbumDetailFragment
import com.callaza.horizon.ui.album.AlbumsFragment
import com.callaza.horizon.ui.allsongs.AllSongsFragment
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import host.AudioFolder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The home screen's jobs, run from the start as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class HomeJobsTest {
    /**
     * The Robolectric application, used by every helper here for shadows, files and preferences.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use fetches the default shared preferences the
     * activity itself reads and writes.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun firstLaunchShowsHintsOnceAndOpensOnTheStartupPage() {
        val first = HomeScreen.launch(HomeScreen.writeSongs())
        // started drains every activity start recorded so far, and single fails unless the hints
        // screen was started exactly once on this first launch.
        val hints = started().single { it.component?.className == Hints::class.java.name }
        assertTrue(hints.getBooleanExtra("appStart", false))
        val adapter = first.pagerAdapter!!
        assertEquals(listOf("Genres", "Artists", "Albums", "All Songs", "Playlists", "Folders"),
            (0 until adapter.itemCount).map { adapter.getPageTitle(it).toString() })
        // Index 3 is All Songs in the titles above, the page opened when no startup page is
        // stored.
        assertEquals(3, first.pager!!.currentItem)
        // A swipe to the next page shows the playlists.
        val pager = first.pager!!
        pager.beginFakeDrag()
        // Ten moves, each a fifteenth of the width and 16 ms of looper time apart, drag the page
        // two thirds of its width leftward, enough for the pager to settle on the next page.
        for (i in 1..10) { pager.fakeDragBy(-pager.width / 15f); idleFor(16) }
        pager.endFakeDrag()
        // Gives the settle animation a full second of looper time before the page index is read.
        idleFor(1000)
        assertEquals(4, pager.currentItem)
        assertTrue(HomeScreen.shownPage(first) is PlayListFragment)

        // Index 2 is Albums, so the next launch must open there.
        prefs.edit().putString("pref_key_startup_screen", "2").apply()
        val second = reopen().get()
        // The hints are not started again because the first launch already showed them.
        assertTrue(started().none { it.component?.className == Hints::class.java.name })
        assertEquals(2, second.pager!!.currentItem)
        assertTrue(HomeScreen.shownPage(second) is AlbumsFragment)
    }

    @Test
    fun withoutThePermissionTheLibraryAppearsOnceGranted() {
        val music = HomeScreen.writeSongs()
        // Empties the app's databases, so the library can only come from the sync that follows the
        // grant.
        Databases.reset()
        AudioFolder.register(music)
        // Lets the activity's bind to MusicService reach a real service instance.
        bindService()
        // Built directly, without HomeScreen.launch, so the storage permission is not granted and
        // the activity has to ask for it.
        val controller = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        val home = controller.get()
        idle()
        assertTrue(HomeScreen.rows(home).isEmpty())
        // Each return to the screen while the answer is awaited leaves one observer per purpose.
        repeat(3) { controller.pause().resume(); idleFor(300) }
        assertEquals(2, observers(home.permissionLiveData))

        // The shadow records the activity's last permission request. Granting exactly those
        // permissions and passing the same request code back completes the flow as the system
        // would.
        val request = shadowOf(home).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The rows only fill once the sync has posted folders, so this waits for that rather than
        // for a fixed time.
        awaitSync(home)
        val rows = HomeScreen.rows(home)
        assertTrue(rows.toString(), rows.any { it.contains("Paper Boats") })
    }

    @Test
    fun theBarsFollowThePlayingSong() {
        // Every data source reports a 14000 ms duration and no preparation delay, so the shadow
        // player prepares at once with a known length.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(14000, 0) }
        val home = HomeScreen.launch(HomeScreen.writeSongs())
        val song = home.homeViewModel.allSongs[0]
        // An artwork the user picked for the album, and the album art preference on.
        val art = File(app.filesDir, "art.png")
        // A 40 by 40 RGB image with one red pixel, written as PNG so there is a real file to load
        // as album art.
        ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 3, 0xff0000) }, "png", art)
        // The preference keyed by the album name holds the artwork's path.
        prefs.edit().putString(song.album, art.absolutePath).putBoolean("pref_key_show_album_art", true).apply()

        home.playPauseImage!!.performClick()
        idleFor(2000)
        // Real time passes here as well as looper time, and the idle that follows runs whatever
        // was posted meanwhile.
        Thread.sleep(1200)
        idleFor(100)
        val service = home.service!!
        assertTrue(service.isPlaying)
        assertEquals(song.title, home.currentPlayingSongTitle!!.text.toString())
        assertEquals(song.album, home.currentPlayingSongAlbum!!.text.toString())
        assertEquals(song.title, home.songTitle!!.text.toString())
        assertEquals(song.artist, home.songArtist!!.text.toString())
        assertEquals(song.album, home.songAlbum!!.text.toString())
        // The label shows elapsed time, a slash, then the total. Only the total is fixed, so only
        // the ending is compared.
        assertTrue(home.songDuration!!.text.toString().endsWith(" / " + Utility.makeTimeString(home, song.duration)))
        // The progress bar's maximum is the song's duration in ms.
        assertEquals(song.duration.toInt(), home.progressBar!!.max)
        assertTrue(home.progressBar!!.progress > 0)
        assertNotNull(home.currentPlayingSongArt!!.drawable)
        assertEquals(View.VISIBLE, home.nowPlayingAlbumArt!!.visibility)
        assertEquals(View.VISIBLE, home.nowPlayingAlbumArtBlurred!!.visibility)
        assertNotNull(home.nowPlayingAlbumArtBlurred!!.drawable)

        // The skip goes through the service rather than the bars, so this checks that the bars
        // follow a song change the service makes.
        service.skipToNext()
        idleFor(50)
        val next = service.currentSong!!
        assertEquals(next.title, home.songTitle!!.text.toString())
        assertEquals(next.title, home.currentPlayingSongTitle!!.text.toString())
        assertNotNull("the song change slides the details", home.songTitle!!.animation)
    }

    @Test
    fun slidingThePanelSwapsTheBarsAndAnExpandedPanelComesBackExpanded() {
        HomeScreen.launch(HomeScreen.writeSongs())
        // The second launch is the one checked, started after the first has finished its sync.
        val controller = reopen()
        val home = controller.get()
        val panel = home.slidingUpPanelLayout!!
        assertEquals(View.VISIBLE, home.musicBarCollapsed!!.visibility)
        assertEquals(View.GONE, home.musicBarExpanded!!.visibility)

        // A full upward drag from 20 px above the bottom edge to 5 px below the top, which expands
        // the panel.
        drag(panel, panel.height - 20f, 5f)
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.panelState)
        assertEquals(View.GONE, home.musicBarCollapsed!!.visibility)
        assertEquals(View.VISIBLE, home.musicBarExpanded!!.visibility)
        // While the panel is expanded, the progress bar is hidden but keeps its layout space
        // (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, home.progressBar!!.visibility)

        // recreate rebuilds the activity as a configuration change would, and the expanded state
        // must survive it.
        val back = controller.recreate().get()
        idle()
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, back.slidingUpPanelLayout!!.panelState)
        assertEquals(View.GONE, back.musicBarCollapsed!!.visibility)
        assertEquals(View.VISIBLE, back.musicBarExpanded!!.visibility)

        val top = back.slidingUpPanelLayout!!
        // The reverse drag, from top to bottom, collapses the panel and brings back the collapsed
        // bar and the progress bar.
        drag(top, 20f, top.height - 5f)
        assertEquals(View.VISIBLE, back.musicBarCollapsed!!.visibility)
        assertEquals(View.GONE, back.musicBarExpanded!!.visibility)
        assertEquals(View.VISIBLE, back.progressBar!!.visibility)
    }

    @Test
    fun repeatCyclesAndShuffleTogglesAndBothAreKeptAcrossLaunches() {
        HomeScreen.launch(HomeScreen.writeSongs())
        var controller = reopen()
        // Each click moves the repeat mode one step. From the stored starting mode the clicks give
        // 2, 3, 1 and back to 2, so the fourth pass shows that the cycle wraps.
        val expected = listOf(2 to R.string.repeat_all_description, 3 to R.string.repeat_off_description,
            1 to R.string.repeat_one_description, 2 to R.string.repeat_all_description)
        for ((mode, description) in expected) {
            val home = controller.get()
            val repeat = home.findViewById<ImageView>(R.id.repeat_icon)
            repeat.performClick()
            assertEquals(mode, home.repeatMode)
            assertEquals(mode, home.service!!.repeatMode)
            assertEquals(home.getString(description), repeat.contentDescription)
            // Mode 1 is drawn at 0.3 alpha and the other modes at full alpha.
            assertEquals(if (mode == 1) 0.3f else 1f, repeat.alpha)
            // Shuffle is toggled once per pass. The resulting value is not fixed; it is compared
            // with the service's value and then with the next launch.
            home.findViewById<ImageView>(R.id.shuffle_icon).performClick()
            val shuffle = home.shuffleMode
            assertEquals(shuffle, home.service!!.shuffleMode)
            // The next launch shows what this one left.
            controller.pause().stop().destroy()
            // Each pass works on a fresh launch, so its click starts from the mode the previous
            // launch stored.
            controller = reopen()
            val next = controller.get()
            assertEquals(mode, next.repeatMode)
            assertEquals(home.getString(description), next.findViewById<ImageView>(R.id.repeat_icon).contentDescription)
            assertEquals(shuffle, next.shuffleMode)
            // A shuffle value of 2 is drawn at full alpha, and any other value at 0.3.
            assertEquals(if (shuffle == 2) 1f else 0.3f, next.findViewById<ImageView>(R.id.shuffle_icon).alpha)
        }
    }

    @Test
    fun theListAndOptionsIconsOpenTheQueueAndTheSettingsAndBackClosesThem() {
        val home = HomeScreen.launch(HomeScreen.writeSongs())
        // The list icon opens the queue as an overlay fragment under the tag that overlay looks
        // up.
        home.findViewById<View>(R.id.list_icon).performClick()
        idle()
        assertTrue(overlay(home) is NowPlayingFragment)
        assertTrue(overlay(home)!!.isVisible)
        // Back removes the overlay first, so the fragment is then gone from the manager.
        home.onBackPressed()
        idle()
        assertNull(overlay(home))

        home.openSettingsButton!!.performClick()
        idle()
        assertTrue(overlay(home) is SettingsActivity)
        assertTrue(overlay(home)!!.isVisible)
        home.onBackPressed()
        idle()
        assertNull(overlay(home))
        // Closing an overlay neither finishes the activity nor moves the task back.
        assertFalse(home.isFinishing)
        assertFalse(shadowOf(home).isTaskMovedToBack)
    }

    @Test
    fun backLeavesDetailsAndFoldersAndElsewhereSendsTheAppBack() {
        val home = HomeScreen.launch(HomeScreen.writeSongs())
        home.pager!!.setCurrentItem(2, false)
        idle()
        // Opens the first album through its holder view, inside the first list found in the page.
        list(HomeScreen.shownPage(home)!!.view!!)!!.getChildAt(0).findViewById<View>(R.id.album_holder).performClick()
        idle()
        assertTrue(HomeScreen.shownPage(home) is AlbumDetailFragment)
        home.onBackPressed()
        idle()
        assertTrue(HomeScreen.shownPage(home) is AlbumsFragment)

        // Index 5 is Folders.
        home.pager!!.setCurrentItem(5, false)
        idle()
        val folders = HomeScreen.shownPage(home) as FolderFragment
        val listView = list(folders.view!!) as ListView
        // Each click on the first row goes one level deeper. The path shown before the second
        // click is kept so it can be compared after back.
        listView.performItemClick(listView.getChildAt(0), 0, 0)
        idle()
        val level = folders.pathView!!.text.toString()
        listView.performItemClick(listView.getChildAt(0), 0, 0)
        idle()
        assertTrue(folders.pathView!!.text.toString() != level)
        // Inside the folder page, back climbs one level instead of leaving the page.
        home.onBackPressed()
        idle()
        assertEquals(level, folders.pathView!!.text.toString())
        // Presses back at most four times while Folders is still shown, climbing out of the
        // remaining levels until the pager returns to the startup page, index 3.
        repeat(4) { if (home.pager!!.currentItem == 5) { home.onBackPressed(); idle() } }
        assertEquals(3, home.pager!!.currentItem)
        assertFalse(shadowOf(home).isTaskMovedToBack)

        // On the startup page with nothing to close, back sends the task to the background, keeps
        // the activity alive and leaves All Songs showing.
        home.onBackPressed()
        assertTrue(shadowOf(home).isTaskMovedToBack)
        assertFalse(home.isFinishing)
        assertTrue(HomeScreen.shownPage(home) is AllSongsFragment)
    }

    @Test
    fun theTenthLaunchAsksForARatingOnce() {
        HomeScreen.launch(HomeScreen.writeSongs())
        // The first launch counts as open number one.
        assertEquals(1, prefs.getInt("com.callaza.APP_OPEN_COUNT_KEY", 0))
        // Launches two to nine, each torn down so that the next one is a fresh start.
        for (launch in 2..9) reopen().pause().stop().destroy()
        assertNull(ShadowDialog.getLatestDialog())
        val tenth = reopen().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Drains the earlier starts, so the next list holds only what the answer to the dialog
        // launches.
        started()
        dialog.findViewById<View>(R.id.sure_response).performClick()
        // Answering yes starts exactly one activity, the store page for this package, and closes
        // the dialog.
        val store = started().single()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + tenth.packageName, store.dataString)
        assertFalse(dialog.isShowing)

        // Clears the recorded dialogs, so a null below means the eleventh launch showed none.
        ShadowDialog.reset()
        reopen()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun theProBuildLoadsNoAdsHidesTheBuyButtonAndStoresTheUnpaidAnswer() {
        val home = HomeScreen.launch(HomeScreen.writeSongs())
        assertEquals(View.GONE, home.findViewById<View>(R.id.buy_premium).visibility)
        assertNull(home.homeViewModel.adManager)
        val purchase = home.homeViewModel.prefsRepository.prefs
        // contains together with a default of true shows that an explicit false is stored, rather
        // than the key being absent.
        assertTrue(purchase.contains("PURCHASE_KEY"))
        assertFalse(purchase.getBoolean("PURCHASE_KEY", true))
        assertFalse(home.homeViewModel.isPremium())
    }

    @Test
    fun fullScreenIsAppliedAtLaunch() {
        HomeScreen.launch(HomeScreen.writeSongs())
        prefs.edit().putBoolean("pref_key_full_screen", true).apply()
        val full = reopen().get()
        // FLAG_FULLSCREEN is set only on the launch made with the preference on.
        assertTrue(full.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        prefs.edit().putBoolean("pref_key_full_screen", false).apply()
        val normal = reopen().get()
        assertEquals(0, normal.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /** Launches the home again over the library HomeScreen.launch set up, once its sync is done. */
    private fun reopen(): ActivityController<NewHomeActivity> {
        val controller = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        awaitSync(controller.get())
        return controller
    }

    private fun awaitSync(home: NewHomeActivity) {
        // Polls for up to 30 seconds of real time until the view model's folders value is set.
        // Past the deadline it returns anyway, and the assertions that follow decide the outcome.
        val end = System.currentTimeMillis() + 30000
        while (home.homeViewModel.foldersLiveData.value == null && System.currentTimeMillis() < end) {
            // Each round idles the main looper for 50 ms and sleeps 10 ms in real time, so both
            // posted messages and other work can progress.
            idleFor(50)
            Thread.sleep(10)
        }
        // A further 500 ms of looper time lets observers of the new data update the views.
        idleFor(500)
    }

    private fun bindService() {
        // A created MusicService whose binder is handed to the shadow application, so a
        // bindService call for that component connects to this instance.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        val intent = Intent(app, MusicService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), service.onBind(intent))
    }

    /** Drags a finger over [panel] from [fromY] to [toY], as a user slides the player, one frame per move. */
    private fun drag(panel: SlidingUpPanelLayout, fromY: Float, toY: Float) {
        val x = panel.width / 2f
        var time = SystemClock.uptimeMillis()
        // Down time and event time are the same for each event, and the clock then advances 16 ms,
        // one frame.
        fun send(action: Int, y: Float) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            panel.dispatchTouchEvent(event)
            event.recycle()
            time += 16
        }
        send(MotionEvent.ACTION_DOWN, fromY)
        // Twenty evenly spaced moves, so step 10 lands halfway between fromY and toY.
        for (i in 1..20) send(MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 20)
        send(MotionEvent.ACTION_UP, toY)
        // About a second of frames, calling computeScroll each time so the panel's settle
        // animation runs to its end.
        repeat(60) { idleFor(16); panel.computeScroll() }
        idle()
    }

    /**
     * The fragment shown under the overlay tag, or null once it has been removed.
     */
    private fun overlay(home: NewHomeActivity) = home.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG")

    private fun observers(data: androidx.lifecycle.LiveData<*>): Int {
        // Reads LiveData's private mObservers map by reflection and returns its size, which counts
        // registered observers whether active or not.
        val field = androidx.lifecycle.LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
        return (field.get(data) as androidx.arch.core.internal.SafeIterableMap<*, *>).size()
    }

    /**
     * Pops recorded starts until the shadow returns null, so each call returns them in order and
     * leaves the record empty.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun list(view: View): ViewGroup? {
        // Depth-first search that returns the first RecyclerView or ListView in the tree, or null
        // if there is none.
        if (view is RecyclerView || view is ListView) return view as ViewGroup
        if (view is ViewGroup) for (i in 0 until view.childCount) list(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Runs every message now due on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advances the main looper's clock by ms, running the messages that fall due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

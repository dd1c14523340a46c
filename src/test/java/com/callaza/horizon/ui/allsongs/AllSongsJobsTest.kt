/*
 * Drives the all-songs page, the page the home activity shows after launch, under Robolectric: the
 * list with fast scroll, search, shuffle, sort, multiselect, the long-press row menu, settings and
 * ringtone setting. Each test launches over freshly written songs and keeps their folder in music
 * so deletions and tag edits can be checked on disk. The page's controls are reached through its
 * ray menu, which rayItem expands on demand, and its shown order is read from songAdapter.songs.
 * Every action idles the main looper for 1.5 s by default, while waitFor polls for work finished
 * off the main thread, such as filtering and tag saving. Songs are identified by media store id,
 * turned into external audio content uris to compare with shares and the ringtone.
 */
package com.callaza.horizon.ui.allsongs

import android.app.AppOpsManager
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.callaza.horizon.HomeScreen
import com.callaza.horizon.models.Playlist
import com.callaza.horizon.pro.R
import com.callaza.horizon.services.MusicService
import com.callaza.horizon.ui.home.NewHomeActivity
import com.ringdroid.RingdroidEditActivity
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

import repository.PlaylistRepository

import java.io.File
import java.time.Duration

/** The all-songs page's jobs, run from the start: the list, search, shuffle, sort, multiselect, the row menu, settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AllSongsJobsTest {
    /**
     * Kept so tests can check song files on disk after deletions and tag edits.
     */
    private lateinit var music: File
    private lateinit var activity: NewHomeActivity
    private lateinit var page: AllSongsFragment

    @Before
    fun start() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(15000, 0) }
        music = HomeScreen.writeSongs()
        activity = HomeScreen.launch(music)
        // The page shown right after launch is the all-songs page; tests fail at once if it is
        // not.
        page = HomeScreen.shownPage(activity) as AllSongsFragment
    }

    @Test
    fun listShowsEverySongWithFastScrollAndATapPlaysFromThatSong() {
        // Title order is the list's default.
        assertEquals(ALL, titles())
        val list = page.requireView().findViewById<FastScrollRecyclerView>(R.id.all_songs_list)
        // The fast-scroll section of position 0 is "A", the first letter of Amber Fields.
        assertEquals("A", (list.adapter as FastScrollRecyclerView.SectionedAdapter).getSectionName(0))
        row("Low Tide").performClick()
        idle()
        assertEquals("Low Tide", service().currentSong!!.title)
        // A tap queues every song in list order and starts at the tapped one.
        assertEquals(ALL, service().playlist.map { it.title })
    }

    @Test
    fun searchFiltersTheListAndTheBackArrowRestoresListAndMenu() {
        rayItem("Search")
        assertEquals(View.VISIBLE, page.searchBoxHolder!!.visibility)
        // The ray menu is hidden but keeps its place in the layout while searching.
        assertEquals(View.INVISIBLE, page.rayMenu!!.visibility)
        assertTrue(page.searchBox!!.hasFocus())
        type("mira")
        // "mira" matches the artist Mira Dale, whose two songs remain.
        assertEquals(listOf("Harbour Lights", "Low Tide"), titles())
        page.requireView().findViewById<View>(R.id.back_from_search).performClick()
        idle()
        assertEquals(ALL, titles())
        assertEquals("", page.searchBox!!.text.toString())
        assertEquals(View.INVISIBLE, page.searchBoxHolder!!.visibility)
        assertEquals(View.VISIBLE, page.rayMenu!!.visibility)
        // The menu comes back expanded, as it was when Search was tapped.
        assertTrue(page.rayMenu!!.isExpanded)
    }

    @Test
    fun shufflePlaysAllSongs() {
        rayItem("Shuffle")
        assertEquals(ALL.toSet(), service().playlist.map { it.title }.toSet())
        // Size 5 together with the set shows each song queued exactly once; playback starts at the
        // first queued song.
        assertEquals(5, service().playlist.size)
        assertEquals(service().playlist[0], service().currentSong)
    }

    @Test
    fun sortOrdersTheListByTitleAlbumArtistOrDuration() {
        // Dialog choices 0 to 3 sort by title, album, artist and duration; choice 3 follows the
        // durations the songs were written with.
        sortBy(3)
        assertEquals(listOf("Northbound", "Paper Boats", "Harbour Lights", "Amber Fields", "Low Tide"), titles())
        sortBy(1)
        // Album order puts both Harbour songs first, then Northbound's, then Singles'.
        assertEquals(listOf("Harbour Lights", "Low Tide", "Northbound", "Amber Fields", "Paper Boats"), titles())
        sortBy(2)
        assertEquals(listOf("Paper Boats", "Harbour Lights", "Low Tide", "Northbound", "Amber Fields"), titles())
        sortBy(0)
        assertEquals(ALL, titles())
        // The rows on screen, read up to " | ", follow the adapter's order as well.
        assertEquals(ALL, HomeScreen.rows(activity).map { it.substringBefore(" | ") })
    }

    @Test
    fun multiselectPlaysAddsSharesOrDeletesTheSelectionAndBackLeaves() {
        rayItem("Multiselect")
        assertEquals("Multiselect Initiated", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, page.multiselectOptionHolder!!.visibility)
        assertEquals(View.INVISIBLE, page.rayMenu!!.visibility)
        // While multiselect is on, a row tap selects the song instead of playing it.
        pickAndPress(R.id.multiselect_play, "Harbour Lights", "Paper Boats")
        assertEquals(listOf("Harbour Lights", "Paper Boats"), service().playlist.map { it.title })
        // Acting on a selection ends multiselect and brings the ray menu back.
        assertEquals(View.INVISIBLE, page.multiselectOptionHolder!!.visibility)
        assertEquals(View.VISIBLE, page.rayMenu!!.visibility)

        // Saved through the view model so the playlist dialog lists it.
        activity.homeViewModel.savePlaylist(Playlist("Evening"))
        rayItem("Multiselect")
        pickAndPress(R.id.multiselect_add_to_playlist, "Low Tide", "Northbound")
        pickItem("Evening")
        assertEquals(ids("Low Tide", "Northbound"), stored("Evening"))

        rayItem("Multiselect")
        pickAndPress(R.id.multiselect_share, "Amber Fields", "Low Tide")
        val shared = chosen(Intent.ACTION_SEND_MULTIPLE)
        // The shared uris are the songs' external audio content uris, in the order compared.
        assertEquals(ids("Amber Fields", "Low Tide").map(::uri), shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))

        rayItem("Multiselect")
        pickAndPress(R.id.multiselect_delete, "Amber Fields")
        assertEquals(ALL - "Amber Fields", titles())
        // Amber Fields is stored as Northbound/02.wav, so its deletion removes that file.
        assertFalse(File(music, "Northbound/02.wav").exists())

        rayItem("Multiselect")
        // Back ends multiselect with Paper Boats picked, so the next tap plays it instead of
        // selecting it.
        pickAndPress(R.id.multiselect_back, "Paper Boats")
        row("Paper Boats").performClick()
        idle()
        assertEquals("Paper Boats", service().currentSong!!.title)
    }

    @Test
    fun rowMenuQueuesAddsToAPlaylistSharesCutsEditsTagsAndDeletes() {
        // Playing first fills the queue with all five songs, so Add To Queue yields six entries
        // with Paper Boats last.
        row("Harbour Lights").performClick()
        rowMenu("Paper Boats", "Add To Queue")
        assertEquals(ALL + "Paper Boats", service().playlist.map { it.title })

        activity.homeViewModel.savePlaylist(Playlist("Morning"))
        rowMenu("Low Tide", "Add to Playlist")
        pickItem("Morning")
        assertEquals(ids("Low Tide"), stored("Morning"))

        rowMenu("Northbound", "Share")
        assertEquals(uri(ids("Northbound")[0]), chosen(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        rowMenu("Northbound", "Song Cutter")
        val cutter = shadowOf(activity).nextStartedActivity
        assertEquals(RingdroidEditActivity::class.java.name, cutter.component!!.className)
        // The cutter is started with the song's file path as its data.
        assertEquals(File(music, "Northbound/01.wav").absolutePath, cutter.data!!.path)

        rowMenu("Paper Boats", "Edit Tags")
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        editor.findViewById<EditText>(R.id.dialog_title)!!.setText("Paper Planes")
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polled until the editor closes, after which the title is read back from the file's tag.
        waitFor { !editor.isShowing }
        assertEquals("Paper Planes", AudioFileIO.read(File(music, "Singles/paper.wav")).tag.getFirst(FieldKey.TITLE))
        assertTrue(HomeScreen.rows(activity).any { it.startsWith("Paper Planes") })

        rowMenu("Amber Fields", "Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The deletion runs only after the confirmation dialog's positive button.
        idle()
        assertFalse(titles().contains("Amber Fields"))
        assertFalse(File(music, "Northbound/02.wav").exists())
    }

    @Test
    fun settingsOpenFromTheRayMenu() {
        rayItem("Settings")
        // Settings is looked up by the tag "FRAGMENT_TAG".
        val settings = activity.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG")
        assertNotNull(settings)
        assertTrue(settings!!.isVisible)
    }

    /** Search rules: title, artist or album match regardless of case; a deleted or sorted list stays so when the search ends. */
    @Test
    fun searchMatchesTitleArtistOrAlbumAndRestoresTheListAsItWas() {
        // Sorted by duration and with Low Tide deleted first, so the search must restore both.
        sortBy(3)
        rayItem("Multiselect")
        pickAndPress(R.id.multiselect_delete, "Low Tide")
        rayItem("Search")
        type("NORTH")
        // "NORTH" matches the title Northbound and Amber Fields through its album Northbound,
        // regardless of case, in duration order.
        assertEquals(listOf("Northbound", "Amber Fields"), titles())
        type("mira")
        // Only Harbour Lights matches "mira" because Low Tide is deleted.
        assertEquals(listOf("Harbour Lights"), titles())
        page.requireView().findViewById<View>(R.id.back_from_search).performClick()
        idle()
        assertEquals(listOf("Northbound", "Paper Boats", "Harbour Lights", "Amber Fields"), titles())
    }

    /** A song gone from the media store since the list was loaded: the cutter does not open, a tag edit says it failed. */
    @Test
    fun songCutterAndEditTagsOfASongGoneFromTheMediaStore() {
        // The row goes from the media store while the adapter still holds the song.
        activity.contentResolver.delete(uri(ids("Low Tide")[0]), null, null)
        // Cleared so the null check only sees what the cutter item starts.
        shadowOf(activity).clearNextStartedActivities()
        rowMenu("Low Tide", "Song Cutter")
        assertNull(shadowOf(activity).nextStartedActivity)
        rowMenu("Low Tide", "Edit Tags")
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !editor.isShowing }
        assertEquals("Tags could not be saved", ShadowToast.getTextOfLatestToast())
    }

    /** Set as ringtone: without write-settings access the system screen for it opens; with it the ringtone is set. */
    @Test
    fun setRingtoneAsksForWriteSettingsOnlyWhenItIsMissing() {
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // MODE_ERRORED denies the app write-settings access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ERRORED)
        rowMenu("Low Tide", "Set Ringtone")
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.action)
        // The package uri opens the write-settings screen for this app.
        assertEquals("package:" + activity.packageName, asked.dataString)
        // Still unset, because no ringtone is written while access is missing.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE))

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        rowMenu("Low Tide", "Set Ringtone")
        assertEquals(uri(ids("Low Tide")[0]), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE))
        assertEquals("Ringtone Set", ShadowToast.getTextOfLatestToast())
    }

    /**
     * 1500 ms by default, long enough for the page's posted work after each action.
     */
    private fun idle(ms: Long = 1500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls for up to 10 s of wall time and then returns without asserting, leaving the caller's
     * next assertion to fail if done() never came true.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            idle(50)
            Thread.sleep(10)
        }
        idle()
    }

    private fun service(): MusicService = activity.homeViewModel.serviceLiveData.value!!

    /**
     * The shown list, filtered by search and in the current sort order.
     */
    private fun titles() = page.songAdapter!!.songs.map { it.title }

    /**
     * Read from unfilteredSongs so songs hidden by a search still resolve to an id; first throws
     * on an unknown title.
     */
    private fun ids(vararg titles: String) = titles.map { t -> page.songAdapter!!.unfilteredSongs!!.first { it.title == t }.id }

    private fun uri(id: Long) = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)

    private fun stored(name: String) =
        PlaylistRepository.getInstance(RuntimeEnvironment.getApplication()).getPlaylists().first { it.name == name }.songIds

    /** The shown row of the song with this title. */
    private fun row(title: String): View {
        // Only rows laid out on screen are searched; a row's song title sits in the view with id
        // album_title.
        val list = page.requireView().findViewById<ViewGroup>(R.id.all_songs_list)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.album_title).text == title }
    }

    /** Taps the ray menu's button with this word, expanding the menu first if it is folded. */
    private fun rayItem(word: String) {
        val menu = page.rayMenu!!
        assertEquals(View.VISIBLE, menu.visibility)
        // Child 0 is the toggle; tapping it when the menu is already expanded would fold it
        // instead.
        if (!menu.isExpanded) menu.getChildAt(0).performClick()
        // Items are found by content description, and each must be visible before it is tapped.
        val item = (0 until menu.childCount).map { menu.getChildAt(it) }.first { it.contentDescription == word }
        assertEquals(View.VISIBLE, item.visibility)
        item.performClick()
        idle()
    }

    private fun type(text: String) {
        // The filter runs on its own thread and hands the matches back to the main thread.
        val before = titles()
        page.searchBox!!.setText(text)
        // Waits until the shown titles change, so text that leaves the list unchanged waits the
        // full 10 s.
        waitFor { titles() != before }
    }

    private fun sortBy(choice: Int) {
        rayItem("Sort")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Selecting a choice does not sort on its own; the positive button applies it.
        dialog.listView.performItemClick(null, choice, choice.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun pickAndPress(button: Int, vararg titles: String) {
        for (title in titles) row(title).performClick()
        idle()
        // The action buttons are looked up inside the multiselect bar by id.
        page.multiselectOptionHolder!!.findViewById<View>(button).performClick()
        idle()
    }

    private fun pickItem(name: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }
        list.performItemClick(null, index, index.toLong())
        idle()
    }

    /** Long-presses the song's row and picks the row-menu item with this title. */
    private fun rowMenu(title: String, item: String) {
        row(title).performLongClick()
        idle()
        // The popup's content holds the menu rows in its first child; the row whose
        // context_menu_title matches is tapped.
        val rows = (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.context_menu_title).text == item }.performClick()
        idle()
    }

    /** The intent the chooser last started was asked to share. */
    private fun chosen(action: String): Intent {
        // nextStartedActivity takes the chooser off the shadow's queue, and the shared intent's
        // action is checked before it is returned.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(action, shared.action)
        return shared
    }

    companion object {
        /**
         * The five songs in title order, the list's default order.
         */
        private val ALL = listOf("Amber Fields", "Harbour Lights", "Low Tide", "Northbound", "Paper Boats")
    }
}

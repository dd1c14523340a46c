/*
 * Drives the playlists page, a playlist's detail, the song picker and the now-playing queue with
 * clicks, long presses, popup menus and dialogs. Each result is then checked in up to three
 * places: the rows on screen, the playlists stored by PlaylistRepository, and the queue held by
 * the MusicService bound to the home's view model. Every test starts from a home launched over the
 * written songs. The private helpers at the end act as the user; most of them idle the main looper
 * afterwards so that posted work and layout finish before the views are read again. The detail,
 * the picker and the queue are each looked up under the fragment tag "FRAGMENT_TAG", so only one
 * of them is read at a time.
 */
package com.callaza.horizon

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.callaza.horizon.models.Playlist
import com.callaza.horizon.pro.R
import com.callaza.horizon.services.MusicService
import com.callaza.horizon.ui.PlayListFragment
import com.callaza.horizon.ui.SelectSongFragment
import com.callaza.horizon.ui.home.NewHomeActivity

import es.claucookie.miniequalizerlibrary.EqualizerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

import repository.PlaylistRepository

import java.time.Duration

/** The playlists page, a playlist's detail, the song picker and the now-playing queue, run from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class PlaylistJobsTest {
    /**
     * Set anew by start before each test; every helper reads the screen through it.
     */
    private lateinit var activity: NewHomeActivity

    @Before
    fun start() {
        // MediaInfo(15000, 0) gives every player source 15,000 ms of media and no preparation
        // delay. It is set before the launch so that players created during the launch use it too.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(15000, 0) }
        activity = HomeScreen.launch(HomeScreen.writeSongs())
    }

    @Test
    fun playlistsPageCreatesPlaysQueuesSharesAndDeletes() {
        val list = openPlaylists()
        assertEquals("Recently Added", titles(list).first())
        // The create row is the last laid-out row, and clicking it opens the name dialog that
        // answer fills in.
        createRow(list).performClick()
        answer("Road Trip")
        // The titles after the first row must equal the stored names in the same order. This only
        // holds if "Recently Added" is shown first without being stored, and the create row yields
        // no title.
        assertEquals(store().getPlaylists().map { it.name }, titles(list).drop(1))
        // The new playlist starts empty, so two songs are written straight to the store to give
        // the menu actions below something to act on.
        store().updateSongs(stored("Road Trip")!!.id, ids("Paper Boats", "Low Tide"))

        pick(row(list, "Road Trip"), "Play")
        // Play replaces the queue with the playlist's songs in their stored order.
        assertEquals(listOf("Paper Boats", "Low Tide"), service().playlist.map { it.title })
        pick(row(list, "Road Trip"), "Shuffle")
        // Shuffle keeps the same two songs, so only the set of titles is compared.
        assertEquals(setOf("Paper Boats", "Low Tide"), service().playlist.map { it.title }.toSet())
        pick(row(list, "Road Trip"), "Add To Queue")
        // Add To Queue keeps the two songs already queued and adds the playlist's two, so 2 + 2 =
        // 4.
        assertEquals(4, service().playlist.size)
        // Recently Added holds the whole library, newest first.
        pick(row(list, "Recently Added"), "Play")
        // Playing "Recently Added" replaces the queue of 4 with all 5 songs of the library.
        assertEquals(5, service().playlist.size)

        pick(row(list, "Road Trip"), "Share")
        // The chooser is polled for instead of read once, because it may be started some time
        // after the menu tap.
        val shared = waitForStarted()
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        val send = shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // Both of the playlist's songs travel as streams in one ACTION_SEND_MULTIPLE intent
        // wrapped in the chooser.
        assertEquals(2, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        pick(row(list, "Road Trip"), "Delete")
        // Delete asks for confirmation; answer(null) presses the positive button without typing
        // anything.
        answer(null)
        assertFalse("Road Trip" in titles(list))
        // The row and the stored playlist must both be gone.
        assertEquals(null, stored("Road Trip"))
    }

    @Test
    fun aNameInUseIsRefusedOnCreateAndRename() {
        val list = openPlaylists()
        createRow(list).performClick()
        answer("Evening")
        val shown = titles(list)
        createRow(list).performClick()
        // "EVENING" differs from "Evening" only in case, yet it is refused with a toast, so the
        // name check ignores case.
        answer("EVENING")
        assertTrue(ShadowToast.showedToast("Playlist Already Exist"))
        pick(row(list, "Evening"), "Rename")
        // Renaming to the built-in name in lower case is refused as well, and the rows stay as
        // they were.
        answer("recently added")
        assertEquals(shown, titles(list))
        pick(row(list, "Evening"), "Rename")
        answer("Late Night")
        assertEquals(shown.map { if (it == "Evening") "Late Night" else it }, titles(list))
        // Exactly one stored playlist has either name, so the rename replaced the old name instead
        // of adding a second playlist.
        assertEquals(1, store().getPlaylists().count { it.name.equals("evening", true) || it.name == "Late Night" })
        // "Recently Added" cannot be deleted, also after the list is reloaded.
        (HomeScreen.shownPage(activity) as PlayListFragment).refreshPlaylist()
        pick(row(list, "Recently Added"), "Delete")
        answer(null)
        assertEquals("Recently Added", titles(list).first())
    }

    @Test
    fun aPlaylistOpensPlaysAndItsRowMenuQueuesSharesAndRemoves() {
        // The playlist is saved through the view model before the page opens, so the page's first
        // load already shows it.
        activity.homeViewModel.savePlaylist(Playlist("Dinner", 0, ids("Northbound", "Harbour Lights", "Paper Boats")))
        val list = openPlaylists()
        row(list, "Dinner").performClick()
        idle()
        val songs = detailList()
        assertEquals(listOf("Northbound", "Harbour Lights", "Paper Boats"), titles(songs))
        // With songs present, the empty notice is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, detailView().findViewById<View>(R.id.no_songs_error).visibility)

        // Child indexes match adapter positions here because all three rows are laid out from the
        // top.
        rowMenu(songs.getChildAt(0), "Add To Queue")
        assertTrue(activity.homeViewModel.queue.any { it.title == "Northbound" })
        rowMenu(songs.getChildAt(2), "Share")
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The single shared stream's URI ends in the song's id, so its last path segment parses
        // back to the id of "Paper Boats".
        assertEquals(ids("Paper Boats").single(), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment!!.toLong())
        rowMenu(songs.getChildAt(1), "Delete")
        assertEquals(listOf("Northbound", "Paper Boats"), titles(songs))
        // Deleting row 1 removes "Harbour Lights" from the screen and from storage alike.
        assertEquals(ids("Northbound", "Paper Boats"), stored("Dinner")!!.songIds)

        // After the delete, child 1 is "Paper Boats". Tapping it plays that song with the two
        // remaining songs as the queue, and the detail fragment is removed.
        songs.getChildAt(1).findViewById<View>(R.id.playlist_song_holder).performClick()
        idle()
        assertEquals("Paper Boats", service().currentSong!!.title)
        assertEquals(listOf("Northbound", "Paper Boats"), service().playlist.map { it.title })
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG"))
    }

    @Test
    fun dragAndSwipeInAPlaylistAreSavedAndShownOnReopening() {
        activity.homeViewModel.savePlaylist(Playlist("Commute", 0, ids("Northbound", "Harbour Lights", "Paper Boats")))
        val list = openPlaylists()
        row(list, "Commute").performClick()
        idle()
        val songs = detailList()
        // Moving from 0 to 2 calls onMove twice, for 0 to 1 and then 1 to 2. That turns
        // Northbound, Harbour Lights, Paper Boats into Harbour Lights, Paper Boats, Northbound.
        drag(songs, 0, 2)
        assertEquals(ids("Harbour Lights", "Paper Boats", "Northbound"), stored("Commute")!!.songIds)
        swipe(songs, 0)
        assertEquals(ids("Paper Boats", "Northbound"), stored("Commute")!!.songIds)
        // Popping the back stack closes the detail and leaves the playlists list, so the same list
        // reference can be used again.
        activity.supportFragmentManager.popBackStackImmediate()
        row(list, "Commute").performClick()
        idle()
        assertEquals(listOf("Paper Boats", "Northbound"), titles(detailList()))
        // Play from the page follows the stored order too.
        activity.supportFragmentManager.popBackStackImmediate()
        pick(row(list, "Commute"), "Play")
        assertEquals(listOf("Paper Boats", "Northbound"), service().playlist.map { it.title })
        // Swiping the last row rebinds no row past the end.
        row(list, "Commute").performClick()
        idle()
        var end = 0
        // The observer keeps start + count from the last range change. Swiping position 1 of the
        // two rows must notify a change ending at 1, for example start 0 and count 1. If no change
        // is notified at all, end stays 0 and the check fails.
        detailList().adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int) { end = start + count }
        })
        swipe(detailList(), 1)
        assertEquals(1, end)
    }

    @Test
    fun thePickerStartsFromThePlaylistAndItsResultReplacesItsSongs() {
        activity.homeViewModel.savePlaylist(Playlist("Morning", 0, ArrayList()))
        val list = openPlaylists()
        row(list, "Morning").performClick()
        idle()
        val empty = detailView().findViewById<View>(R.id.no_songs_error)
        // A playlist with no songs shows the empty notice.
        assertEquals(View.VISIBLE, empty.visibility)

        detailView().findViewById<View>(R.id.playlist_add_songs).performClick()
        idle()
        var picker = pickerRows()
        assertEquals(5, picker.size)
        // "Low Tide" is clicked before "Amber Fields", yet the result below lists "Amber Fields"
        // first, so the picker's result follows library order rather than click order.
        picker.first { it.first == "Low Tide" }.second.performClick()
        picker.first { it.first == "Amber Fields" }.second.performClick()
        done()
        assertEquals(listOf("Amber Fields", "Low Tide"), titles(detailList()))
        assertEquals(View.INVISIBLE, empty.visibility)
        assertEquals(ids("Amber Fields", "Low Tide"), stored("Morning")!!.songIds)
        // The view model's playlists must carry the same ids as storage, so screens reading that
        // LiveData see the change.
        assertEquals(ids("Amber Fields", "Low Tide"), activity.homeViewModel.playlists.value!!.single { it.name == "Morning" }.songIds)
        activity.supportFragmentManager.popBackStackImmediate()
        row(list, "Morning").performClick()
        idle()
        assertEquals(listOf("Amber Fields", "Low Tide"), titles(detailList()))

        // The playlist's songs come in checked and locked.
        detailView().findViewById<View>(R.id.playlist_add_songs).performClick()
        idle()
        picker = pickerRows()
        // Songs already in the playlist come back checked, and their boxes are disabled, so they
        // cannot be unchecked in the picker.
        assertEquals(listOf("Amber Fields", "Low Tide"), picker.filter { it.second.isChecked }.map { it.first })
        assertFalse(picker.first { it.first == "Low Tide" }.second.isEnabled)
        picker.first { it.first == "Paper Boats" }.second.performClick()
        done()
        // The newly picked song is added after the songs the playlist already had.
        assertEquals(listOf("Amber Fields", "Low Tide", "Paper Boats"), titles(detailList()))

        // The swipes shrink the one list the empty view follows.
        repeat(3) { swipe(detailList(), 0) }
        assertEquals(View.VISIBLE, detailView().findViewById<View>(R.id.no_songs_error).visibility)
        activity.supportFragmentManager.popBackStackImmediate()
        row(list, "Morning").performClick()
        idle()
        assertEquals(emptyList<String>(), titles(detailList()))
    }

    @Test
    fun aSmartPlaylistCanBeSaved() {
        // The detail reads the view model's current playlist, which is set here before the
        // fragment is added.
        activity.homeViewModel.playlist = Playlist("Smart Playlist", -2)
        val detail = PlaylistDetailFragment()
        detail.arguments = android.os.Bundle().apply {
            // Only an artist filter is given, with an empty album filter; the written songs by
            // that artist are "Harbour Lights" and "Low Tide".
            putStringArray(PlaylistDetailFragment.SMART_PLAYLIST_ARTISTS_KEY, arrayOf("Mira Dale"))
            putStringArray(PlaylistDetailFragment.SMART_PLAYLIST_ALBUMS_KEY, arrayOf())
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, detail, "FRAGMENT_TAG").commit()
        idle()
        assertEquals(setOf("Harbour Lights", "Low Tide"), titles(detailList()).toSet())
        // After HomeScreen.remake rebuilds the fragment from its arguments, there are still two
        // rows and not a doubled list.
        HomeScreen.remake(activity, detail)
        idle()
        assertEquals(2, titles(detailList()).size)
        // The save button opens a name dialog; the filtered songs are stored under the typed name
        // and appear in the view model.
        detailView().findViewById<View>(R.id.playlistSave).performClick()
        answer("Mira")
        assertEquals(ids("Harbour Lights", "Low Tide").toSet(), stored("Mira")!!.songIds.toSet())
        assertTrue(activity.homeViewModel.playlists.value!!.any { it.name == "Mira" })
    }

    @Test
    fun aSmartPlaylistWithNoFilterOpensEmpty() {
        activity.homeViewModel.playlist = Playlist("Smart Playlist", -2)
        // Without any arguments there is no filter, and the detail shows only its empty notice.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, PlaylistDetailFragment(), "FRAGMENT_TAG").commit()
        idle()
        assertEquals(View.VISIBLE, detailView().findViewById<View>(R.id.no_songs_error).visibility)
    }

    @Test
    fun theQueueShowsThePlayingRowAndItsReorderReachesTheService() {
        val model = activity.homeViewModel
        val library = model.allSongs
        // Plays the whole library starting at index 1.
        model.playSongs(library, 1)
        idle()
        // The list icon opens the queue as a NowPlayingFragment under the same fragment tag.
        activity.findViewById<View>(R.id.list_icon).performClick()
        idle()
        val queue = activity.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG") as NowPlayingFragment
        val rows = queue.songsList!!
        assertEquals(library.map { it.title }, titles(rows))
        // Only row 1, the playing song, shows its equalizer.
        assertEquals(listOf(1), marked(rows))

        // Dragging 1 to 3 turns the order 0, 1, 2, 3, 4 into 0, 2, 3, 1, 4. The service's queue
        // follows, the playing song is unchanged, and the mark moves with its row to position 3.
        drag(rows, 1, 3)
        val order = listOf(0, 2, 3, 1, 4).map { library[it].title }
        assertEquals(order, service().playlist.map { it.title })
        assertEquals(library[1].title, service().currentSong!!.title)
        assertEquals(listOf(3), marked(rows))

        // The playing row cannot be swiped; another can, and the service drops it.
        val callback = callback(rows)
        // ItemTouchHelper packs the swipe directions of its movement flags into bits 8 to 15, so
        // this takes the swipe directions of the playing row; 0 means it has none.
        assertEquals(0, callback.getMovementFlags(rows, rows.findViewHolderForAdapterPosition(3)!!) shr 8 and 0xff)
        swipe(rows, 0)
        // Swiping row 0 drops library[0]. The queue becomes 2, 3, 1, 4 in library indexes, and the
        // playing song now sits at position 2.
        assertEquals(order.drop(1), service().playlist.map { it.title })
        assertEquals(library[1].title, service().currentSong!!.title)

        // When the song ends, the mark moves to the next row.
        shadowOf(service().currentPlayer).invokeCompletionListener()
        idle()
        assertEquals(listOf(3), marked(rows))

        queue.view!!.findViewById<View>(R.id.save_now_playing).performClick()
        answer("Queue")
        assertTrue(model.playlists.value!!.any { it.name == "Queue" })
        // The saved playlist stores the queue's ids in queue order.
        assertEquals(order.drop(1).map { t -> library.first { it.title == t }.id }, stored("Queue")!!.songIds)
    }

    // -- the screens, as a user reaches them

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * Throws while the service is not yet bound, because the LiveData then holds no value.
     */
    private fun service(): MusicService = activity.homeViewModel.serviceLiveData.value!!

    private fun store() = PlaylistRepository.getInstance(activity)

    private fun stored(name: String): Playlist? = store().getPlaylists().singleOrNull { it.name == name }

    /**
     * Only laid-out children are searched, and the first one whose first text equals the title
     * wins; a title that is not on screen throws NoSuchElementException.
     */
    private fun row(list: RecyclerView, title: String): View {
        idle()
        return (0 until list.childCount).map { list.getChildAt(it) }.first { firstText(it) == title }
    }

    /**
     * Assumes the create row is laid out at the bottom of the visible rows.
     */
    private fun createRow(list: RecyclerView): View = list.getChildAt(list.childCount - 1)

    /**
     * Ids come out in the order the titles are given, each from the first library song with that
     * title; an unknown title throws.
     */
    private fun ids(vararg titles: String): MutableList<Long> =
        titles.map { t -> activity.homeViewModel.allSongs.first { it.title == t }.id }.toMutableList()

    private fun openPlaylists(): RecyclerView {
        // Item 4 is the page cast to PlayListFragment below; it is set without smooth scrolling,
        // so the idle is enough for it to be shown.
        activity.pager!!.setCurrentItem(4, false)
        idle()
        val page = HomeScreen.shownPage(activity) as PlayListFragment
        return page.view!!.findViewById(R.id.album_list)
    }

    private fun detailView(): View = activity.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG")!!.view!!

    private fun detailList(): RecyclerView = detailView().findViewById(R.id.playlist_songs_list)

    /** The texts of a list's rows: its first text view each, or none for a row without text. */
    private fun titles(list: RecyclerView): List<String> {
        idle()
        return (0 until list.childCount).mapNotNull { firstText(list.getChildAt(it)) }
    }

    /**
     * Searches depth first and skips empty text views, so a row's first non-empty text is taken. A
     * row with none, such as the create row, gives null.
     */
    private fun firstText(view: View): String? = when {
        view is TextView -> view.text.toString().takeIf { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstText(view.getChildAt(it)) }
        else -> null
    }

    /** The rows whose equalizer shows. */
    private fun marked(list: RecyclerView): List<Int> {
        idle()
        // The filter collects child indexes, which are then turned into adapter positions, so the
        // result stays right even when the list is scrolled.
        return (0 until list.childCount).filter {
            list.getChildAt(it).findViewById<EqualizerView>(R.id.equalizer_view).visibility == View.VISIBLE
        }.map { list.getChildAdapterPosition(list.getChildAt(it)) }
    }

    /** Types [text] (if any) into the dialog shown last and presses its positive button. */
    private fun answer(text: String?) {
        // The latest dialog must be an AlertDialog, or the cast throws. When text is given, it
        // goes into the first EditText found depth first in the dialog's views, and a dialog
        // without one throws.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (text != null) editText(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun editText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editText(view.getChildAt(it)) }
        else -> null
    }

    /** Long-presses a playlist row and picks [item] from its menu. */
    private fun pick(row: View, item: String) {
        row.performLongClick()
        choose(item)
    }

    /** Opens a playlist song's row menu and picks [item]. */
    private fun rowMenu(row: View, item: String) {
        row.findViewById<View>(R.id.playlist_song_menu).performClick()
        choose(item)
    }

    private fun choose(item: String) {
        // Robolectric records the last PopupWindow shown. The first child of its content holds the
        // menu's rows, and the row whose title matches is clicked.
        val popup = shadowOf(RuntimeEnvironment.getApplication() as Application).latestPopupWindow
        val rows = (popup.contentView as ViewGroup).getChildAt(0) as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.context_menu_title).text == item }.performClick()
        idle()
    }

    private fun waitForStarted(): Intent {
        // Waits up to 10 s of real time, idling the looper and sleeping 20 ms each round. Reading
        // nextStartedActivity consumes the intent it returns, so each start can be taken only
        // once.
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(activity).nextStartedActivity?.let { return it }
            idle()
            Thread.sleep(20)
        }
        throw AssertionError("nothing was started")
    }

    /**
     * Pairs each laid-out row's title with its checkbox; the idle comes after the list is found so
     * that its rows are laid out before they are read.
     */
    private fun pickerRows(): List<Pair<String, CheckBox>> {
        val picker = activity.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG") as SelectSongFragment
        val list = picker.view!!.findViewById<RecyclerView>(R.id.select_song_list)
        idle()
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            row.findViewById<TextView>(R.id.select_song_title).text.toString() to row.findViewById<CheckBox>(R.id.select_song_checkbox)
        }
    }

    private fun done() {
        val picker = activity.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG") as SelectSongFragment
        picker.view!!.findViewById<View>(R.id.select_song_done).performClick()
        idle()
    }

    /** The list's drag-and-swipe callback, as its ItemTouchHelper calls it. */
    private fun callback(list: RecyclerView): ItemTouchHelper.Callback {
        // ItemTouchHelper attaches itself to a RecyclerView as an item decoration, so it is found
        // among the decorations. Its callback is held in the private field mCallback and is read
        // by reflection.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val field = ItemTouchHelper::class.java.getDeclaredField("mCallback")
        field.isAccessible = true
        return field.get(helper) as ItemTouchHelper.Callback
    }

    /** Drags row [from] onto row [to], one row at a time, and lets go, as ItemTouchHelper does. */
    private fun drag(list: RecyclerView, from: Int, to: Int) {
        val callback = callback(list)
        val held = list.findViewHolderForAdapterPosition(from)!!
        var at = from
        // One onMove per neighbouring row, each followed by an idle, the same way a held row
        // passes its neighbours one by one.
        while (at != to) {
            val next = if (to > at) at + 1 else at - 1
            callback.onMove(list, held, list.findViewHolderForAdapterPosition(next)!!)
            idle()
            at = next
        }
        // clearView ends the gesture, as ItemTouchHelper does when the row is let go.
        callback.clearView(list, held)
        idle()
    }

    /** Swipes row [position] off the list and lets go, as ItemTouchHelper does. */
    private fun swipe(list: RecyclerView, position: Int) {
        val callback = callback(list)
        val held = list.findViewHolderForAdapterPosition(position)!!
        // Swipes toward END and then calls clearView, in the same order ItemTouchHelper uses after
        // a swipe.
        callback.onSwiped(held, ItemTouchHelper.END)
        callback.clearView(list, held)
        idle()
    }
}

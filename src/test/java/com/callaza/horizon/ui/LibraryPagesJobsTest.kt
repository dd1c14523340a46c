/*
 * Drives the albums, artists, genres and folders pages of the home activity under Robolectric,
 * reaching each page by its pager index and acting on it by tapping or long-pressing list rows
 * found by their text. Each test starts from a fresh activity launched over the songs
 * HomeScreen.writeSongs writes, with every media player reporting 15 seconds, and a Gallery
 * provider registered under the "gallery" authority so artwork picks can be answered. The row
 * helper finds the shown page's list and the child holding a text, and click and pick act on that
 * child. Every action ends by idling the main looper so posted work and fragment changes finish
 * before the next assertion. Playback is checked through activity.service, playlists through
 * PlaylistRepository, and shares through the chooser the activity last started.
 */
package com.callaza.horizon.ui

import android.app.Activity
import android.graphics.Bitmap
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.callaza.horizon.HomeScreen
import com.callaza.horizon.models.Playlist
import com.callaza.horizon.ui.album.AlbumDetailFragment
import com.callaza.horizon.ui.album.AlbumsFragment
import com.callaza.horizon.ui.allsongs.AllSongsFragment
import com.callaza.horizon.ui.artist.ArtistDetailFragment
import com.callaza.horizon.ui.home.NewHomeActivity

import host.AudioFolder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import repository.PlaylistRepository

import java.io.File
import java.time.Duration

/** The albums, artists, genres and folders pages, run from the home as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class LibraryPagesJobsTest {
    /**
     * Reassigned when a test relaunches over changed music, so every helper that reads it follows
     * the newest activity.
     */
    private lateinit var activity: NewHomeActivity

    @Before
    fun start() {
        // MediaInfo(15000, 0) gives each data source a 15000 ms duration and no preparation delay;
        // it is set before the launch so any player the launch prepares already gets it.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(15000, 0) }
        activity = HomeScreen.launch(HomeScreen.writeSongs())
        // Registered after the launch; the activity only queries it when a Change Artwork result
        // comes back.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
    }

    @Test
    fun albumsGridOpensAnAlbumAndBackReturnsToItsRow() {
        // Pager index 2 is the albums grid, as the next assertion shows.
        open(2)
        assertTrue(page() is AlbumsFragment)
        assertEquals(listOf("Harbour", "Northbound", "Singles"), HomeScreen.rows(activity))

        click("Singles")
        assertTrue(page() is AlbumDetailFragment)
        back()
        val grid = page() as AlbumsFragment
        // Back rebuilds the grid with "position" 2, the index of Singles among the three albums,
        // so the grid returns to the row that was opened.
        assertEquals(2, grid.requireArguments().getInt("position"))
        assertEquals(listOf("Harbour", "Northbound", "Singles"), HomeScreen.rows(activity))
    }

    @Test
    fun albumMenuPlaysQueuesShufflesSharesAddsAndChangesArtwork() {
        // Created before the page opens so it is already listed when the Add to Playlist dialog is
        // shown.
        val playlist = newPlaylist()
        open(2)

        pick("Northbound", "Play")
        assertPlaying(listOf("Amber Fields", "Northbound"), "Amber Fields")
        pick("Singles", "Add To Queue")
        // Add To Queue appends after the two Northbound songs already queued instead of replacing
        // them, so the queue grows from 2 to 3.
        assertEquals(listOf("Amber Fields", "Northbound", "Paper Boats"), activity.service!!.playlist.map { it.title })
        pick("Harbour", "Shuffle")
        // Compared as a set because shuffle fixes only which songs are queued, not their order.
        assertEquals(setOf("Harbour Lights", "Low Tide"), activity.service!!.playlist.map { it.title }.toSet())
        pick("Harbour", "Share")
        // An album share sends a list of stream uris, one per song, so Harbour gives 2.
        assertEquals(2, shared().getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        pick("Harbour", "Add to Playlist")
        choose(playlist)
        assertEquals(2, songsOf(playlist).size)

        // Change Artwork: a pick the gallery has no row for changes nothing; the image picked in the
        // gallery shows at once and stays the album's.
        Gallery.path = null
        pick("Singles", "Change Artwork")
        // The request is taken only to replay its intent with a result; Gallery answers every
        // query alike and never reads the image id in the uri.
        val none = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(none, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery/images/2")))
        idle()
        // With no row from Gallery, nothing is stored under the album title "Singles".
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(activity).getString("Singles", null))
        val image = File(activity.filesDir, "cover.png")
        // A real 8x8 PNG is written so the path Gallery returns points at a decodable image.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Gallery.path = image.absolutePath
        pick("Singles", "Change Artwork")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery/images/1")))
        idle()
        // The album title is the preference key and the picked file's path is the value.
        assertEquals(image.absolutePath, PreferenceManager.getDefaultSharedPreferences(activity).getString("Singles", null))
        // The grid's artwork view has an image as soon as the result is handled, without reopening
        // the page.
        assertNotNull(((page() as AlbumsFragment).artworkView as ImageView).drawable)
    }

    @Test
    fun albumDetailShowsHeaderAndSongsPlaysFromARowAndItsMenuWorks() {
        val playlist = newPlaylist()
        open(2)
        click("Harbour")
        // The failure message prints every text found, to show what the header held instead.
        val texts = HomeScreen.texts(page()!!.requireView())
        assertTrue(texts.toString(), texts.containsAll(listOf("Mira Dale", "Harbour", "2 Songs")))
        // Detail rows read as the track number and the title, in album order.
        assertEquals(listOf("1. | Harbour Lights", "2. | Low Tide"), HomeScreen.rows(activity))

        click("Low Tide")
        // Tapping the second row queues the whole album in order and starts at that row's song.
        assertPlaying(listOf("Harbour Lights", "Low Tide"), "Low Tide")
        pick("Harbour Lights", "Add To Queue")
        assertEquals("Harbour Lights", activity.service!!.playlist.last().title)
        pick("Low Tide", "Share")
        // A single-song share carries one uri whose last segment is that song's id.
        assertTrue(shared().getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("/" + songId("Low Tide")))
        pick("Low Tide", "Add to Playlist")
        choose(playlist)
        assertEquals(listOf(songId("Low Tide")), songsOf(playlist))
    }

    @Test
    fun artistOpensItsSongsGroupedByAlbumPlaysAndBackReturns() {
        // Pager index 1 is the artists list.
        open(1)
        assertEquals(listOf("Ines Moreau", "Mira Dale", "The Quiet Lanes"), HomeScreen.rows(activity))
        click("The Quiet Lanes")
        assertTrue(page() is ArtistDetailFragment)
        // One album: it opens expanded under its header.
        assertEquals(listOf("Northbound | The Quiet Lanes | 2 Songs", "1. | Amber Fields", "2. | Northbound"), HomeScreen.rows(activity))
        // "Northbound" is both the album header and a song title; nth 1 takes the second matching
        // row, the song, so playback starts there and not from the header.
        click("Northbound", 1)
        assertPlaying(listOf("Amber Fields", "Northbound"), "Northbound")
        back()
        assertTrue(page() is ArtistsFragment)
        // Position 2 is the index of The Quiet Lanes among the three artists.
        assertEquals(2, page()!!.requireArguments().getInt("position"))
    }

    @Test
    fun artistWithSeveralAlbumsShowsOneClosedGroupEachAndPlaysOnlyTheTappedAlbum() {
        // Adds a fourth song, a second album for Mira Dale, then relaunches over the whole music
        // folder so the library includes it.
        AudioFolder.write(File(AudioFolder.music(), "Ferries/01.wav"), "Night Ferry", "Mira Dale", "Ferries", "Jazz", 12)
        activity = HomeScreen.launch(AudioFolder.music())
        open(1)
        click("Mira Dale")
        // Compared as a set because the order of the album groups is not fixed by the test.
        assertEquals(setOf("Harbour | Mira Dale | 2 Songs", "Ferries | Mira Dale | 1 Song"), HomeScreen.rows(activity).toSet())
        click("Ferries")
        assertTrue(HomeScreen.rows(activity).contains("1. | Night Ferry"))
        click("Night Ferry")
        // Only the tapped album's one song is queued, not Mira Dale's Harbour songs.
        assertPlaying(listOf("Night Ferry"), "Night Ferry")
    }

    @Test
    fun genreOpensItsSongsPlaysItsRowMenuKnowsTheRowAndBackReturns() {
        val playlist = newPlaylist()
        // Pager index 0 is the genres list.
        open(0)
        assertEquals(listOf("Jazz", "Pop", "Rock"), HomeScreen.rows(activity))
        click("Rock")
        assertTrue(page() is GenreDetailFragment)
        assertEquals(listOf("1. | Amber Fields", "2. | Northbound"), HomeScreen.rows(activity))
        click("Northbound")
        assertPlaying(listOf("Amber Fields", "Northbound"), "Northbound")
        pick("Amber Fields", "Add To Queue")
        assertEquals("Amber Fields", activity.service!!.playlist.last().title)
        pick("Northbound", "Add to Playlist")
        choose(playlist)
        assertEquals(listOf(songId("Northbound")), songsOf(playlist))
        pick("Amber Fields", "Share")
        assertTrue(shared().getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("/" + songId("Amber Fields")))
        // A view made anew counts each song once.
        HomeScreen.remake(activity, page()!!)
        // Lets the remade view load its songs before its count is read.
        idle()
        assertTrue(HomeScreen.texts(page()!!.requireView()).contains("2 Songs"))
        back()
        assertTrue(page() is GenreFragment)
        // Position 2 is the index of Rock among Jazz, Pop and Rock.
        assertEquals(2, page()!!.requireArguments().getInt("position"))
    }

    @Test
    fun foldersBrowseWithCountsPlayAFileAndGoUpWithBack() {
        // Pager index 5 is the folders page; index 3, where back lands, is the all-songs page.
        open(5)
        assertEquals(listOf("Internal Storage"), HomeScreen.rows(activity))
        // Back at the top level leaves the page.
        back()
        assertEquals(3, activity.pager!!.currentItem)

        open(5)
        click("Internal Storage")
        // Music's count covers its subfolders: 2 + 2 + 1 = 5 songs.
        assertEquals(listOf("Music | 5 Songs"), HomeScreen.rows(activity))
        click("Music")
        assertEquals(listOf("Harbour | 2 Songs", "Northbound | 2 Songs", "Singles | 1 Song"), HomeScreen.rows(activity))
        // The path view shows the browsed path starting from the root label.
        assertEquals("/Internal Storage/Music", (page() as FolderFragment).pathView!!.text.toString())
        click("Harbour")
        assertEquals(2, HomeScreen.rows(activity).size)
        // Playing a file queues its folder's songs in file order and starts at the tapped one, the
        // second file.
        click("02.wav")
        assertPlaying(listOf("Harbour Lights", "Low Tide"), "Low Tide")
        // Each back climbs one level: Harbour to Music (3 rows), Music to Internal Storage, then
        // to the top list, and a last back leaves the page.
        back()
        assertEquals(3, HomeScreen.rows(activity).size)
        back()
        back()
        assertEquals(listOf("Internal Storage"), HomeScreen.rows(activity))
        back()
        assertEquals(3, activity.pager!!.currentItem)
    }

    @Test
    fun folderMenuPlaysQueuesAddsSharesAndExcludesOutOfTheLists() {
        val playlist = newPlaylist()
        open(5)
        click("Internal Storage")
        click("Music")
        pick("Harbour", "Play")
        assertPlaying(listOf("Harbour Lights", "Low Tide"), "Harbour Lights")
        pick("Singles", "Add To Queue")
        assertEquals("Paper Boats", activity.service!!.playlist.last().title)
        pick("Northbound", "Add to Playlist")
        choose(playlist)
        assertEquals(2, songsOf(playlist).size)
        pick("Northbound", "Share")
        assertEquals(2, shared().getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        // The first exclusion explains itself; "don't show again" keeps the next one quiet.
        pick("Northbound", "Exclude it!")
        // The first exclusion shows this explaining dialog before anything is excluded.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Checking the box before confirming keeps later exclusions from asking again.
        dialog.findViewById<CheckBox>(com.callaza.horizon.pro.R.id.dialog_do_not_show_again)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Harbour | 2 Songs", "Singles | 1 Song"), HomeScreen.rows(activity))
        // The folder stays out when its parent is listed again.
        click("Harbour")
        back()
        assertEquals(listOf("Harbour | 2 Songs", "Singles | 1 Song"), HomeScreen.rows(activity))
        // Polled until the view model's library drops from 5 songs to 3, Northbound's two removed,
        // before its albums are read.
        waitFor { activity.homeViewModel.allSongs.size == 3 }
        assertEquals(listOf("Harbour", "Singles"), activity.homeViewModel.albumsLiveData.value!!.map { it.title })
        pick("Singles", "Exclude it!")
        // No new dialog appears; the latest one is still the dismissed dialog from the first
        // exclusion.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Excluding Singles removes its one song, leaving 2.
        waitFor { activity.homeViewModel.allSongs.size == 2 }
        assertEquals(listOf("Harbour | 2 Songs"), HomeScreen.rows(activity))
        open(3)
        assertTrue(page() is AllSongsFragment)
        val songs = HomeScreen.rows(activity)
        assertEquals(songs.toString(), 2, songs.size)
        // The all-songs page lists only Harbour's two songs, so the exclusion reaches every list
        // and not just the folders page.
        assertTrue(songs.toString(), songs[0].contains("Harbour Lights") && songs[1].contains("Low Tide"))
    }

    /** A gallery app's images: the one picked is at [path]; with none, the gallery gives no row. */
    class Gallery : ContentProvider() {
        /**
         * Returning true reports the provider as loaded.
         */
        override fun onCreate() = true
        /**
         * The uri, projection, selection and order are ignored; the cursor has the single DATA
         * column, with one row holding path when it is set and no rows when it is null.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { if (path != null) addRow(arrayOf(path)) }
        /**
         * Writes change nothing: insert returns no uri and delete and update report zero rows.
         */
        override fun getType(uri: Uri): String = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Kept in the companion so the instance Robolectric creates and the test share one
             * value; each test sets it before a pick.
             */
            var path: String? = null
        }
    }

    /**
     * Advances the main looper's clock by 300 ms, running every task due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 20 s of wall time; each round advances the looper 50 ms and sleeps 10 ms
        // so work on other threads can finish.
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        idle()
        // Checked once more after the last idle, so a condition still false at the deadline fails
        // the test.
        assertTrue(condition())
    }

    private fun page() = HomeScreen.shownPage(activity)

    private fun open(index: Int) {
        // smoothScroll is false so the page switch takes effect at once, without an animation to
        // wait for.
        activity.pager!!.setCurrentItem(index, false)
        idle()
    }

    private fun back() {
        activity.onBackPressed()
        idle()
    }

    /** The shown page's list row holding [text] (the [nth] such row). */
    private fun row(text: String, nth: Int = 0): Pair<ViewGroup, View> {
        // The first RecyclerView or AbsListView in a depth-first walk of the page; only children
        // laid out on screen are searched, and rows[nth] throws when fewer than nth + 1 rows hold
        // the text.
        val list = find(page()!!.requireView()) { it is RecyclerView || it is AbsListView } as ViewGroup
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { text in HomeScreen.texts(it) }
        return list to rows[nth]
    }

    private fun click(text: String, nth: Int = 0) {
        val (list, row) = row(text, nth)
        // An AbsListView delivers taps through its item click listener, so performItemClick is
        // needed; for a RecyclerView the tap goes to the first view in the row with a click
        // listener, or to the row itself.
        if (list is AbsListView) {
            list.performItemClick(row, list.getPositionForView(row), 0)
        } else {
            (find(row) { it.hasOnClickListeners() } ?: row).performClick()
        }
        idle()
    }

    /** Long-presses the row holding [text] and picks [item] from the menu it shows. */
    private fun pick(text: String, item: String) {
        val (list, row) = row(text)
        // The ListView's item long-click listener is called directly; otherwise the first
        // long-clickable view in the row, or the row itself, is long-pressed.
        if (list is ListView) {
            val position = list.getPositionForView(row)
            list.onItemLongClickListener.onItemLongClick(list, row, position, 0)
        } else {
            (find(row) { it.isLongClickable } ?: row).performLongClick()
        }
        // The menu is the popup window the application showed last; its entry is the first
        // clickable ViewGroup whose texts include the item exactly.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val entry = find(menu.contentView) { it is ViewGroup && item in HomeScreen.texts(it) && it.hasOnClickListeners() }!!
        entry.performClick()
        idle()
    }

    /** Chooses [name] in the list dialog shown. */
    private fun choose(name: String) {
        val names = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Matches the adapter items' toString against the name; first throws if none match.
        val index = (0 until names.adapter.count).first { names.adapter.getItem(it).toString() == name }
        names.performItemClick(null, index, 0)
        idle()
    }

    /** What the last share chooser offered. */
    private fun shared(): Intent {
        // nextStartedActivity takes the intent off the shadow's queue, so each share is read once;
        // the shared intent travels inside the chooser's EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** A new stored playlist, by its name. */
    private fun newPlaylist(): String {
        // The nanoTime suffix keeps the name unique among stored playlists, so single in songsOf
        // finds exactly one.
        val name = "Evening " + System.nanoTime()
        PlaylistRepository.getInstance(activity).savePlaylist(Playlist(name))
        return name
    }

    private fun songsOf(name: String) = PlaylistRepository.getInstance(activity).getPlaylists().single { it.name == name }.songIds

    /**
     * Resolved through the view model's library, so the id matches the one shares and playlists
     * use.
     */
    private fun songId(title: String) = activity.homeViewModel.allSongs.first { it.title == title }.id

    private fun assertPlaying(queue: List<String>, current: String) {
        val service = activity.service!!
        // The whole queue is compared in order, not just its members.
        assertEquals(queue, service.playlist.map { it.title })
        assertEquals(current, service.currentSong!!.title)
    }

    /**
     * A pre-order depth-first walk: the view itself is tested before its children, and the first
     * match is returned.
     */
    private fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        }
        return null
    }
}

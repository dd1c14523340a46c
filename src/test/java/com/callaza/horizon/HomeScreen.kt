/*
 * Gives tests a launched home screen to read back as text or as a PNG. writeSongs prepares the
 * audio files, and launch starts NewHomeActivity over them, turning the main looper until the
 * folder scan has produced a value. The other helpers read that activity's pager, its shown
 * fragment and its view tree.
 */
package com.callaza.horizon

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.callaza.horizon.data.source.Databases
import com.callaza.horizon.services.MusicService
import com.callaza.horizon.ui.home.NewHomeActivity

import host.AudioFolder

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.time.Duration

/**
 * The start's path: the app launched in its host, Robolectric, over a folder of audio files that the
 * MediaStore stand-in serves, and what its home screen then shows.
 */
object HomeScreen {
    /** Writes a few tagged audio files into the device's music folder and returns the folder. */
    fun writeSongs(): File {
        // Five files in three subfolders, holding two, two and one, so a folder scan finds three
        // folders.
        val music = AudioFolder.music()
        AudioFolder.write(File(music, "Harbour/01.wav"), "Harbour Lights", "Mira Dale", "Harbour", "Jazz", 14)
        AudioFolder.write(File(music, "Harbour/02.wav"), "Low Tide", "Mira Dale", "Harbour", "Jazz", 16)
        AudioFolder.write(File(music, "Northbound/01.wav"), "Northbound", "The Quiet Lanes", "Northbound", "Rock", 12)
        AudioFolder.write(File(music, "Northbound/02.wav"), "Amber Fields", "The Quiet Lanes", "Northbound", "Rock", 15)
        AudioFolder.write(File(music, "Singles/paper.wav"), "Paper Boats", "Ines Moreau", "Singles", "Pop", 13)
        return music
    }

    /**
     * Registers the MediaStore stand-in over [folder], grants the storage permission, makes the music
     * service bindable, launches NewHomeActivity (in the manifest's application) and waits until the
     * library is synced and its folders are scanned.
     */
    fun launch(folder: File): NewHomeActivity {
        Databases.reset()
        AudioFolder.register(folder)
        val application = RuntimeEnvironment.getApplication()
        // Both permissions are granted, so the check passes whether it asks for the newer audio
        // permission or the older storage one.
        shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Robolectric binds only services it is given: the real service, created as the system would.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        val intent = Intent(application, MusicService::class.java)
        // The activity's bindService then receives the binder that the created service returns
        // from onBind.
        shadowOf(application).setComponentNameAndServiceForBindService(ComponentName(application, MusicService::class.java), service.onBind(intent))
        // setup takes the activity through create, start, resume and visible, so its window is
        // shown.
        val activity = Robolectric.buildActivity(NewHomeActivity::class.java).setup().get()
        // The sync runs on background threads and comes back to the main thread.
        val end = System.currentTimeMillis() + 30000
        while (activity.homeViewModel.foldersLiveData.value == null && System.currentTimeMillis() < end) {
            // idleFor runs the main-looper tasks due within 50 ms of fake time; the short real
            // sleep gives the background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // A last 500 ms of looper time lets work posted after the value arrives run before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return activity
    }

    /** The fragment of the page the pager shows. */
    fun shownPage(activity: NewHomeActivity): Fragment? {
        val adapter = activity.pagerAdapter!!
        // ViewPager2's adapter tags each page fragment "f" plus its item id; this gives null when
        // that fragment has not been created.
        return activity.supportFragmentManager.findFragmentByTag("f" + adapter.getItemId(activity.pager!!.currentItem))
    }

    /** The rows the shown page's list shows, each as the texts of its row. */
    fun rows(activity: NewHomeActivity): List<String> {
        // No page, no view or no list gives no rows.
        val list = shownPage(activity)?.view?.let { findList(it) } ?: return emptyList()
        // Only existing child views are read, so rows scrolled off and recycled are absent; a row
        // with the texts A and B reads "A | B".
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }
    }

    /** What the screen shows: the page titles, the rows of the shown page and the now-playing bar. */
    fun describe(activity: NewHomeActivity): String {
        val adapter = activity.pagerAdapter!!
        val shown = activity.pager!!.currentItem
        val out = StringBuilder()
        out.append("Pages: ")
        // Titles are joined by two spaces, with the shown one in brackets, e.g. A  [B]  C.
        out.append((0 until adapter.itemCount).joinToString("  ") {
            if (it == shown) "[" + adapter.getPageTitle(it) + "]" else adapter.getPageTitle(it).toString()
        })
        out.append("\nRows of ").append(adapter.getPageTitle(shown)).append(":\n")
        rows(activity).forEach { out.append("  ").append(it).append('\n') }
        val title = activity.currentPlayingSongTitle!!.text
        out.append("Now playing: ")
        // A null or empty title reads "nothing"; otherwise the album follows in brackets.
        out.append(if (title.isNullOrEmpty()) "nothing" else title.toString() + " (" + activity.currentPlayingSongAlbum!!.text + ")")
        return out.toString()
    }

    /** Draws the whole window into a PNG file. */
    fun picture(activity: NewHomeActivity, file: File) {
        val root = activity.window.decorView.rootView
        // createBitmap throws if the window has no size yet, so the activity must be laid out
        // first.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // absoluteFile gives a bare file name a parent folder that can be created.
        file.absoluteFile.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun findList(view: View): ViewGroup? {
        // Depth-first in child order: the view itself is checked, then each child's subtree, and
        // the first list found wins.
        if (view is RecyclerView || view is AbsListView) return view as ViewGroup
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    /** Destroys [fragment]'s view and makes it anew, as a return from the back stack does. */
    fun remake(activity: NewHomeActivity, fragment: Fragment) {
        // Each commitNow finishes before the next starts, so the view is destroyed before attach
        // builds it anew.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
    }

    /** The texts of the visible text views in [view], in layout order. */
    fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree; empty texts are dropped, and other leaf views
        // give nothing.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

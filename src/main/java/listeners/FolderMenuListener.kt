/*
 * Turns the long-pressed row into songs and passes them, with the picked action, to a shared
 * helper. Excluding is handled here instead, because it changes the folder list, the stored
 * preference and the library.
 */
package listeners

import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import app.listeners.DoNotShowAgainClickListener
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.FolderFragment
import com.callaza.horizon.ui.home.DataLoadedCallback
import com.callaza.horizon.ui.home.NewHomeActivity
import dialogs.DialogUtils
import menu.ContextMenu
import utils.BitmapLoader
import utils.songsFromCursor

import kotlinx.coroutines.launch

import java.io.File

/**
 * The folder page's row menu, for the row last long-pressed: play (1), add to queue (2), add to a
 * playlist (3) or share (7) the file, or every song under the folder; or exclude the folder (11).
 */
class FolderMenuListener(private val fragment: FolderFragment) : ContextMenu.OnMenuItemSelectedListener {
    override fun onMenuItemSelected(menu: ContextMenu, position: Int, action: Int) {
        // pendingIndex was set by the long press. If the list has changed since then, a different
        // row is acted on.
        val file = fragment.folderList!![fragment.pendingIndex]
        if (action == 11) {
            exclude(file)
            return
        }
        val songs = songsOf(file)
        // A folder without songs has nothing to play, queue, add or share.
        if (songs.isEmpty()) return
        BitmapLoader.actOnSongs(fragment, fragment.viewModel, songs, action)
    }

    /** The file's song, or the songs of every file under the folder. */
    private fun songsOf(file: File): List<Song> {
        if (file.isFile) {
            // A file's song comes from the scan's folderCount entry, not from a query.
            return listOf(fragment.folderCount!![file.absolutePath]!!.song)
        }
        // Asks the MediaStore for music whose path starts with the folder's path plus a separator.
        // For folder /x/Music, the pattern /x/Music/% matches /x/Music/a.mp3 and
        // /x/Music/Live/b.mp3 but not /x/Music2/c.mp3. Results are sorted by path, so each
        // subfolder's songs come together.
        val cursor = fragment.requireContext().contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
            ),
            MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DATA + " LIKE ?",
            arrayOf(file.absolutePath + File.separator + "%"),
            MediaStore.Audio.Media.DATA + " ASC"
        )
        return ArrayList(songsFromCursor(cursor))
    }

    /**
     * Stores the folder's path in the excluded set, takes its row off the list and syncs the
     * library without it. The first times, a dialog tells what excluding does, with a box to stop
     * showing it.
     */
    private fun exclude(file: File) {
        // A new set is built, so neither the fragment's old set nor a set read from the
        // preferences is changed in place.
        val excluded = HashSet(fragment.excludedFolders!!)
        excluded.add(file.absolutePath)
        // apply writes in the background. The fragment's field is set right after, so the page
        // uses the new set at once.
        fragment.preferences.edit().putStringSet(FolderFragment.EXCLUDED_FOLDERS_KEY, excluded).apply()
        fragment.excludedFolders = excluded
        fragment.folderList!!.remove(file)
        fragment.adapter!!.notifyDataSetChanged()
        // The library is synced again, now without the folder's songs.
        val home = fragment.requireActivity() as NewHomeActivity
        // The sync is launched in the activity's scope, so it goes on after this menu and page are
        // gone, until the activity ends.
        home.lifecycleScope.launch {
            // Once the sync finishes, the view model reloads and then loads the library with a
            // callback to the home.
            home.syncManager!!.syncLibrary {
                home.homeViewModel.reload()
                home.homeViewModel.loadLibrary(DataLoadedCallback(home))
            }
        }
        // The dialog shows on every exclude until this flag is stored as true.
        if (!fragment.preferences.getBoolean("com.callaza.DO_NOT_SHOW_AGAIN_EXCLUDE_DIALOG_KEY", false)) {
            val view = LayoutInflater.from(fragment.context).inflate(R.layout.exclude_folder_dialog_view, null)
            val checkBox = view.findViewById<View>(R.id.dialog_do_not_show_again) as CheckBox
            val builder = AlertDialog.Builder(fragment.requireContext())
            builder.setView(view)
            builder.setPositiveButton("OK", DoNotShowAgainClickListener(checkBox, fragment, 1))
            DialogUtils.showWithBackground(builder.create(), R.drawable.grad5)
        }
    }
}

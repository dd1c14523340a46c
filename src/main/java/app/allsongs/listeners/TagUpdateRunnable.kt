/*
 * Finishes a tag edit on the UI thread. It asks the media scanner to re-read the edited file so
 * the system's media records get the new tags, then refreshes the row at the fragment's lastIndex
 * and resets the dialog's fields and their container before dismissing the dialog.
 */
package app.allsongs.listeners

import android.media.MediaScannerConnection
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/**
 * Runs on the UI thread once SongTagSaveThread is done: has the file scanned again, redraws the
 * edited row and closes the tag dialog.
 */
class TagUpdateRunnable(
    private val fragment: AllSongsFragment,
    private val path: String?,
    private val title: EditText,
    private val artist: EditText,
    private val album: EditText,
    private val holder: LinearLayout,
    private val dialog: AlertDialog
) : Runnable {

    override fun run() {
        // With a null path the rescan is skipped, but the row and the dialog are still updated.
        if (path != null) {
            MediaScannerConnection.scanFile(fragment.requireContext(), arrayOf(path), null, null)
        }
        // Only the one row is rebound, and that row is found by lastIndex, so lastIndex has to
        // still point at the edited song.
        fragment.songAdapter?.notifyItemChanged(fragment.lastIndex)
        title.isEnabled = false
        artist.isEnabled = false
        album.isEnabled = false
        holder.alpha = 1f
        dialog.dismiss()
    }
}

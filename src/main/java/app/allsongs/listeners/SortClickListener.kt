/*
 * Opens a single-choice dialog with currentMode checked and re-sorts on each pick while the dialog
 * stays open; Done only closes it. The displayed list and the search's whole list are sorted with
 * the same comparator, so a later search keeps the chosen order.
 */
package app.allsongs.listeners

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.allsongs.AllSongsFragment
import dialogs.DialogUtils

/**
 * The RayMenu's sort button: a dialog of sort orders (title, album, artist, duration). Picking one
 * sorts the list, and the search's whole list with it, and keeps the choice in currentMode.
 */
class SortClickListener(private val fragment: AllSongsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val dialog = AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.sort_dialog_title)
            .setSingleChoiceItems(R.array.sort_type, fragment.currentMode) { _, which ->
                fragment.currentMode = which
                val adapter = fragment.songAdapter
                if (adapter != null) {
                    // which is the index picked in R.array.sort_type. Any index other than 0 to 3
                    // sorts nothing but is still stored in currentMode.
                    val comparator: Comparator<Song>? = when (which) {
                        0 -> compareBy { it.title }
                        1 -> compareBy { it.album }
                        2 -> compareBy { it.artist }
                        3 -> compareBy { it.duration }
                        else -> null
                    }
                    if (comparator != null) {
                        // sortWith is stable, so songs with equal keys keep their relative order.
                        // Strings compare case-sensitively, so "abba" sorts after "Zed".
                        adapter.songs.sortWith(comparator)
                        adapter.unfilteredSongs?.sortWith(comparator)
                    }
                    // The rebind runs even when no comparator was chosen, and it covers every row
                    // because any position may have moved.
                    adapter.notifyDataSetChanged()
                }
            }
            .setPositiveButton("Done", DialogPositiveListener)
            .create()
        DialogUtils.showWithBackground(dialog, R.drawable.grad5)
    }
}

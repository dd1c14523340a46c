/*
 * The dialog is built anew on each click. Its positive button does all the work, and it reads the
 * typed name and the page's rows when it is pressed, not when the dialog opened.
 */
package helpers

import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.callaza.horizon.PlaylistDetailFragment
import com.callaza.horizon.models.Playlist
import com.callaza.horizon.pro.R
import com.callaza.horizon.views.CustomTextView
import dialogs.DialogUtils

/**
 * Saves the smart playlist shown: asks for a name and stores a playlist of its songs under it,
 * unless a playlist of that name (in any case) exists.
 */
class SaveClickListener(private val fragment: PlaylistDetailFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val context = fragment.requireContext()
        val title = CustomTextView(context)
        title.textSize = 21f
        // Padding is in pixels: 30 on the left and 20 on top.
        title.setPadding(30, 20, 0, 0)
        title.setText(R.string.save_playlist)
        val input = EditText(context)
        val builder = AlertDialog.Builder(context)
        builder.setView(input)
        builder.setCustomTitle(title)
            .setPositiveButton("Ok") { _, _ ->
                val name = input.text.toString()
                // An empty name closes the dialog without saving. The name is taken exactly as
                // typed, so spaces are kept.
                if (name.isNotEmpty()) {
                    // Every stored playlist is read and compared ignoring case. For example, if a
                    // playlist named Rock exists, typing rock is refused.
                    if (Playlist.getAllPlaylists(context).any { it.name.equals(name, ignoreCase = true) }) {
                        Toast.makeText(context, "Playlist Already Exist", Toast.LENGTH_SHORT).show()
                    } else {
                        // The ids are taken in the shown order, so the new playlist keeps the
                        // page's order.
                        val ids = fragment.songListAdapter!!.songList.map { it.id }
                        fragment.viewModel.savePlaylist(Playlist(name, 0, ids.toMutableList()))
                        Toast.makeText(context, "Playlist Saved", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        DialogUtils.showWithBackground(builder.create(), R.drawable.grad5)
    }
}

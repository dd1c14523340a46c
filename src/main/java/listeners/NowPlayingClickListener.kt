/*
 * One listener class serves several buttons, told apart by the type given at construction. Only
 * type 0 is handled, and a click with any other type does nothing.
 */
package listeners

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.callaza.horizon.NowPlayingFragment
import com.callaza.horizon.models.Playlist
import com.callaza.horizon.pro.R

/**
 * Clicks on the now-playing screen. Type 0 is its save button: the queue, in its shown order, is
 * saved as a new playlist under the name typed into the dialog.
 */
class NowPlayingClickListener(private val fragment: NowPlayingFragment, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                val context = fragment.requireContext()
                val input = EditText(context)
                AlertDialog.Builder(context)
                    .setTitle(R.string.save_now_playing_title)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        val name = input.text.toString()
                        // The rows are read when Ok is pressed, so changes made while the dialog
                        // was open are saved too.
                        val songs = fragment.adapter?.songs
                        // An empty name or a missing adapter saves nothing, and the dialog closes
                        // either way.
                        if (name.isNotEmpty() && songs != null) {
                            val playlist = Playlist(name, 0, songs.map { it.id }.toMutableList())
                            fragment.viewModel.savePlaylist(playlist)
                        }
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
                    .show()
            }
        }
    }
}

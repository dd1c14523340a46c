/*
 * Passes the fragment's songs and the tapped position on unchanged. The position must index that
 * list, so the rows and the songs must be in the same order.
 */
package listeners

import android.view.View

import com.callaza.horizon.interfaces.CustomOnClickListener
import com.callaza.horizon.ui.GenreDetailFragment

/** A tap on a genre's song plays the genre's songs from that one. */
class SongClickListener(private val fragment: GenreDetailFragment) : CustomOnClickListener {
    override fun onItemClick(v: View, position: Int) {
        fragment.viewModel.playSongs(fragment.songs, position)
    }
}

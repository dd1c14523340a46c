/*
 * Starts playback through the fragment's view model, leaving the adapter's list and the on-screen
 * order untouched.
 */
package app.allsongs.listeners

import android.view.View
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/** The RayMenu's shuffle button: plays a shuffled copy of the listed songs from its first song. */
class ShuffleClickListener(private val fragment: AllSongsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val songs = fragment.songAdapter?.songs ?: return
        if (songs.size > 0) {
            // The copy is shuffled so that songs keeps its order; with no adapter or no songs, the
            // tap does nothing.
            val shuffled = ArrayList(songs)
            shuffled.shuffle()
            fragment.viewModel.playSongs(shuffled, 0)
        }
    }
}

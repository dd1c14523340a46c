/*
 * Copies each new song list the library posts into the all-songs adapter, so the page shows the
 * latest scan; other types do nothing.
 */
package app.listeners

import androidx.lifecycle.Observer
import com.callaza.horizon.models.Song
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/** Watches the library's song list. Type 2: the all-songs page lists the new songs. */
class ScanningObserver(private val target: Any, private val type: Int) : Observer<List<Song>> {

    override fun onChanged(songs: List<Song>) {
        when (type) {
            2 -> {
                val adapter = (target as AllSongsFragment).songAdapter ?: return
                // The adapter gets a copy of its own, not the posted list, so later changes to
                // either one don't reach the other.
                adapter.unfilteredSongs = ArrayList(songs)
                adapter.songs.clear()
                adapter.songs.addAll(songs)
                adapter.notifyDataSetChanged()
            }
        }
    }
}

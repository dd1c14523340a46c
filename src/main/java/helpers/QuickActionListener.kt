/*
 * Depends on SongMenuListener having stored the row in selectedPosition before the menu was shown.
 * Each pick acts on that row of the adapter's current list.
 */
package helpers

import android.view.View
import android.widget.Toast

import com.callaza.horizon.PlaylistDetailFragment
import menu.ContextMenu
import models.HomeAction
import utils.BitmapLoader

/**
 * The row menu of a playlist's song, for the row whose menu was opened: add it to the queue (2),
 * share it (7), or take it off the playlist (4), which is saved as a swipe is.
 */
class QuickActionListener(private val fragment: PlaylistDetailFragment) : ContextMenu.OnMenuItemSelectedListener {
    override fun onMenuItemSelected(menu: ContextMenu, position: Int, action: Int) {
        val adapter = fragment.songListAdapter!!
        val index = fragment.selectedPosition
        val song = adapter.songList[index]
        when (action) {
            2 -> {
                fragment.viewModel.dispatch(HomeAction.AddToNowPlaying(song))
                Toast.makeText(fragment.context, "Added to Now Playing", Toast.LENGTH_SHORT).show()
            }
            7 -> BitmapLoader.shareSong(fragment, song)
            4 -> {
                adapter.songList.removeAt(index)
                adapter.notifyItemRemoved(index)
                // Rows after the removed one each move up a place, so they are rebound to get
                // their new positions. For example, removing row 2 moves old row 3 to row 2.
                adapter.notifyItemRangeChanged(index, adapter.songList.size)
                val playlist = fragment.viewModel.playlist
                // The playlist's ids are rebuilt from the remaining rows in order, so the stored
                // order matches the list shown.
                playlist?.songIds?.clear()
                playlist?.songIds?.addAll(adapter.songList.map { it.id })
                fragment.viewModel.savePlaylist(playlist)
                fragment.noSongsErrorView.visibility =
                    if (adapter.songList.isEmpty()) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}

/*
 * The result goes straight to the opening page's onActivityResult, with the request code that page
 * used, before this page is taken off the back stack.
 */
package helpers

import android.content.Intent
import android.view.View

import com.callaza.horizon.PlaylistDetailFragment
import com.callaza.horizon.interfaces.CustomOnClickListener

/**
 * A tap on a playlist's song closes the playlist and hands its songs and the tapped position to the
 * page that opened it (result RESULT_PLAY_SONG), which plays them from there.
 */
class SongClickListener(private val fragment: PlaylistDetailFragment) : CustomOnClickListener {
    override fun onItemClick(v: View, position: Int) {
        val intent = Intent()
        intent.putExtra("position", position)
        // The rows are copied into an ArrayList, so the extra holds a snapshot rather than the
        // adapter's own list.
        intent.putExtra("songlist", ArrayList(fragment.songListAdapter!!.songList))
        fragment.targetFragment?.onActivityResult(
            fragment.targetRequestCode,
            PlaylistDetailFragment.RESULT_PLAY_SONG,
            intent
        )
        fragment.parentFragmentManager.popBackStack()
    }
}

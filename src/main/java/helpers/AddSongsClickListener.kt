/*
 * A click handler that holds the playlist page. Each click builds a new picker fragment from the
 * page's current rows, so songs added or removed since the last click show up in it.
 */
package helpers

import android.os.Bundle
import android.view.View

import com.callaza.horizon.PlaylistDetailFragment
import com.callaza.horizon.ui.SelectSongFragment

/**
 * Opens the song picker over the playlist, with the playlist's songs checked; the picked songs come
 * back to the playlist's onActivityResult under its REQUEST_CODE.
 */
class AddSongsClickListener(private val fragment: PlaylistDetailFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val args = Bundle()
        args.putLongArray(
            SelectSongFragment.SONG_IDS_KEY,
            fragment.songListAdapter!!.songList.map { it.id }.toLongArray()
        )
        val picker = SelectSongFragment()
        picker.arguments = args
        picker.setTargetFragment(fragment, PlaylistDetailFragment.REQUEST_CODE)
        fragment.parentFragmentManager.beginTransaction()
            .add(android.R.id.content, picker, "FRAGMENT_TAG")
            .addToBackStack(null)
            .commit()
    }
}

/*
 * Handles a pick in the playlist dialog, where which indexes both names and playlists, so the two
 * arrays have to be in the same order. Song ids are appended to the playlist's own songIds list,
 * the whole list is saved through PlaylistRepository, a message is shown and the dialog closes.
 */
package app.allsongs.listeners

import android.content.DialogInterface
import android.widget.Toast
import com.callaza.horizon.models.Playlist
import com.callaza.horizon.models.Song
import com.callaza.horizon.ui.allsongs.AllSongsFragment
import repository.PlaylistRepository

/**
 * A playlist picked in the add-to-playlist dialog: the given songs, or with none given the row last
 * long-pressed, are added to the end of that playlist and stored.
 */
class PlaylistSelectListener(
    private val names: Array<String?>,
    private val songs: List<Song>?,
    private val fragment: AllSongsFragment,
    private val playlists: List<Playlist>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val playlist = playlists[which]
        // A null songs means a single-song add: the row at fragment.lastIndex in the displayed
        // list, which is read when the pick happens.
        val idsToAdd = if (songs == null) {
            listOf(fragment.songAdapter!!.songs[fragment.lastIndex].id)
        } else {
            songs.map { it.id }
        }
        // addAll appends ids even if they are already in the playlist, so adding a song twice
        // lists it twice.
        playlist.songIds.addAll(idsToAdd)
        PlaylistRepository.getInstance(fragment.requireContext()).updateSongs(playlist.id, playlist.songIds)
        Toast.makeText(fragment.requireContext(), "Song added to " + names[which], Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
}

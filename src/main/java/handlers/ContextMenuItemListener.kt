/*
 * Handles the album grid's row menu. Action 14 opens the gallery image picker; every other action
 * is applied to the songs of the album at fragment.position through BitmapLoader.actOnSongs. The
 * album's songs are found by matching the album id against the whole library, so they come in
 * library order.
 */
package handlers

import android.content.Intent
import android.provider.MediaStore
import com.callaza.horizon.models.Song
import com.callaza.horizon.ui.album.AlbumsFragment
import menu.ContextMenu
import utils.BitmapLoader

/**
 * The album menu, for the album last long-pressed: 1 play, 2 add to queue, 3 add to a playlist,
 * 6 shuffle, 7 share its songs, 14 change its artwork (an image picked from the gallery).
 */
class ContextMenuItemListener(private val fragment: AlbumsFragment) : ContextMenu.OnMenuItemSelectedListener {

    override fun onMenuItemSelected(menu: ContextMenu, position: Int, action: Int) {
        // Checked first because it needs no album or songs.
        if (action == 14) {
            // AlbumsFragment.onActivityResult takes the picked image for request code 101.
            val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            fragment.startActivityForResult(pick, 101)
            return
        }
        // Returns quietly when the adapter or its albums are missing or the position is out of
        // range, for example position 10 with 8 albums.
        val album = fragment.adapter?.albums?.getOrNull(fragment.position) ?: return
        val songs: List<Song> = fragment.viewModel.songList.value.orEmpty().filter { it.albumId == album.id }
        // An album without songs has nothing to play, queue or share.
        if (songs.isEmpty()) return
        BitmapLoader.actOnSongs(fragment, fragment.viewModel, songs, action)
    }
}

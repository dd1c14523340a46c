/*
 * Routes a menu choice to a genre action based on type, which must match the fragment passed in;
 * otherwise the cast to GenreFragment or GenreDetailFragment throws. onMenuItemSelected
 * substitutes the long-pressed row from the fragment's selectedPosition. handleAction's position
 * is therefore a row index, and the menu item's index travels as menuPosition.
 */
package handlers

import android.widget.Toast

import androidx.fragment.app.Fragment

import callbacks.ActionCallback
import com.callaza.horizon.models.Song
import com.callaza.horizon.ui.GenreDetailFragment
import com.callaza.horizon.ui.GenreFragment
import menu.ContextMenu
import models.HomeAction
import utils.BitmapLoader

/**
 * The row menus of the genre pages. Type 0 acts on the genre long-pressed in a GenreFragment
 * (play, add to queue, shuffle, share its songs); type 1 on the song long-pressed in a
 * GenreDetailFragment (add to queue, add to a playlist, share).
 */
class GenreMenuListener(private val fragment: Fragment, private val type: Int) :
    ContextMenu.OnMenuItemSelectedListener, ActionCallback {

    override fun onMenuItemSelected(menu: ContextMenu, position: Int, action: Int) {
        val row = if (type == 0) {
            (fragment as GenreFragment).selectedPosition
        } else {
            (fragment as GenreDetailFragment).selectedPosition
        }
        handleAction(action, row, position)
    }

    override fun handleAction(action: Int, position: Int, menuPosition: Int) {
        if (type == 0) {
            val genreFragment = fragment as GenreFragment
            val songs = genreFragment.genreSongs(position)
            // A genre without songs has nothing to play, queue or share.
            if (songs.isEmpty()) return
            BitmapLoader.actOnSongs(genreFragment, genreFragment.viewModel, songs, action)
        } else {
            val detailFragment = fragment as GenreDetailFragment
            if (detailFragment.songs.isEmpty()) return
            val song: Song = detailFragment.songs[position]
            // Other action ids do nothing here.
            when (action) {
                2 -> {
                    detailFragment.viewModel.dispatch(HomeAction.AddToNowPlaying(song))
                    // The toast shows even without a bound service, since AddToNowPlaying then
                    // adds the song to the local queue.
                    Toast.makeText(fragment.context, "Added to Now Playing", Toast.LENGTH_SHORT).show()
                }
                3 -> BitmapLoader.addToPlaylist(fragment.activity, song)
                7 -> BitmapLoader.shareSong(fragment, song)
            }
        }
    }
}

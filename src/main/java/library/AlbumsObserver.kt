/*
 * Runs on each new album list and only updates the saved position, found by id, so the detail page
 * reads the right index after a reload.
 */
package library

import androidx.lifecycle.Observer

import com.callaza.horizon.models.Album
import com.callaza.horizon.ui.home.NewHomeActivity

/**
 * Watches the album list for the home: when it is loaded again, the album chosen for the album
 * detail page keeps its place, found again by its id.
 */
class AlbumsObserver(private val activity: NewHomeActivity) : Observer<List<Album>> {
    override fun onChanged(albums: List<Album>) {
        val viewModel = activity.homeViewModel
        val position = albums.indexOfFirst { it.id == viewModel.selectedAlbumId }
        // If the album is gone, indexOfFirst gives -1 and the old position stays.
        if (position >= 0) {
            viewModel.selectedAlbumPosition = position
        }
    }
}

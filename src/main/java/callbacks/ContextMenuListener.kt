/*
 * Connects long-presses in the album grid to the fragment's context menu.
 */
package callbacks

import android.view.View
import android.widget.ImageView
import com.callaza.horizon.interfaces.CustomOnLongClickListener
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.album.AlbumsFragment

/**
 * A long-press on an album: remembers the album and its art view (for "Change Artwork") and shows
 * the album menu beside it.
 */
class ContextMenuListener(private val fragment: AlbumsFragment) : CustomOnLongClickListener {

    override fun onLongClick(v: View, position: Int) {
        // Stored on the fragment before the menu opens, so its item handler finds the album and
        // the view.
        fragment.position = position
        fragment.artworkView = v.findViewById<ImageView>(R.id.grid_album_art)
        fragment.contextMenu!!.show(v)
    }
}

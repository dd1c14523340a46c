/*
 * Sets the row before showing the menu, because the menu's handler reads that row when an item is
 * picked.
 */
package helpers

import android.view.View

import com.callaza.horizon.PlaylistDetailFragment
import com.callaza.horizon.interfaces.CustomOnClickListener

/** A tap on a playlist song's menu button keeps which row it was and shows the row menu there. */
class SongMenuListener(private val fragment: PlaylistDetailFragment) : CustomOnClickListener {
    override fun onItemClick(v: View, position: Int) {
        fragment.selectedPosition = position
        fragment.quickActionsMenu!!.show(v)
    }
}

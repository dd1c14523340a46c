/*
 * The row is set before the menu shows, because the menu's handler reads it. If there is no menu,
 * nothing shows, but the row is still set.
 */
package listeners

import android.view.View

import com.callaza.horizon.interfaces.CustomOnLongClickListener
import com.callaza.horizon.ui.GenreDetailFragment

/** A long press on a genre's song keeps which row it was and shows the row menu there. */
class SongLongClickListener(private val fragment: GenreDetailFragment) : CustomOnLongClickListener {
    override fun onLongClick(v: View, position: Int) {
        fragment.selectedPosition = position
        fragment.quickSelectMenu?.show(v)
    }
}

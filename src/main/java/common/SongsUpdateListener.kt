/*
 * Handles a long press on a song row: it stores the row position in the fragment's lastIndex and
 * shows quickSelectMenu anchored on the pressed view.
 */
package common

import android.view.View
import com.callaza.horizon.interfaces.CustomOnLongClickListener
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/** A long-press on a song row: remembers the row and shows the row menu beside it. */
class SongsUpdateListener(private val fragment: AllSongsFragment) : CustomOnLongClickListener {

    override fun onLongClick(v: View, position: Int) {
        // Stored before show, so the index is in place by the time a menu item is chosen.
        fragment.lastIndex = position
        fragment.quickSelectMenu!!.show(v)
    }
}

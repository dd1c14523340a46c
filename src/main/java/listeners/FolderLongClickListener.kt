/*
 * Stores the row for the menu's handler, which reads pendingIndex when an item is picked.
 */
package listeners

import android.view.View
import android.widget.AdapterView

import com.callaza.horizon.ui.FolderFragment

/** A long press on a folder page row keeps which row it was and shows the folder menu there. */
class FolderLongClickListener(private val fragment: FolderFragment) : AdapterView.OnItemLongClickListener {
    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        fragment.pendingIndex = position
        fragment.contextMenu!!.show(view)
        // Returning true consumes the press, so the row's click listener does not fire as well.
        return true
    }
}

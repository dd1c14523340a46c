/*
 * Passes the pressed row's holder on unchanged, so the adapter holds only this listener and not
 * the fragment itself.
 */
package listeners

import androidx.recyclerview.widget.RecyclerView
import com.callaza.horizon.NowPlayingFragment
import com.callaza.horizon.interfaces.OnStartDragListener

/** The now-playing adapter's drag callback: a row's drag handle starts dragging that row in the fragment's list. */
class DragStarter(private val fragment: NowPlayingFragment) : OnStartDragListener {
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        fragment.onStartDrag(viewHolder)
    }
}

/*
 * Reads the fragment's search box only when run, after the delay; a type other than 1 does
 * nothing.
 */
package tasks

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/** Work posted to the all-songs page after a delay. Type 1: the search box takes the focus and the keyboard. */
class FragmentDelayedRunnable(private val fragment: AllSongsFragment, private val type: Int) : Runnable {

    override fun run() {
        when (type) {
            1 -> {
                // Throws if the fragment has no search box by the time this runs.
                val searchBox = fragment.searchBox!!
                searchBox.requestFocus()
                val imm = searchBox.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}

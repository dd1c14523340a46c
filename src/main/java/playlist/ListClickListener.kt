/*
 * Acts on clicks by its type code; only 1 has an action, so any other code makes the click do
 * nothing.
 */
package playlist

import android.view.View
import com.callaza.horizon.NowPlayingFragment
import com.callaza.horizon.ui.home.NewHomeActivity

/**
 * Clicks on the player's list icon. Type 1 opens the now-playing queue over the whole activity,
 * under the tag "FRAGMENT_TAG" and on the back stack, so that Back closes it.
 */
class ListClickListener(private val activity: NewHomeActivity, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            // add, not replace, keeps the home's views in place under the new fragment in the
            // activity's content root.
            1 -> activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, NowPlayingFragment(), "FRAGMENT_TAG")
                .addToBackStack(null)
                .commit()
        }
    }
}

/*
 * For type 1 only, starts the switch from the RayMenu to the search box on AllSongsFragment; other
 * types do nothing. A fade-out on the menu is paired with a delayed fade-in on the search box, and
 * each animation gets a listener built on the fragment.
 */
package common

import android.view.View
import app.allsongs.listeners.LinearLayoutShowRefreshListener
import app.allsongs.listeners.RelativeLayoutHideOnEndListener
import com.callaza.horizon.Utility
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/**
 * The RayMenu's search button (type 1): fades the RayMenu out and the search box in, which then
 * takes the focus.
 */
class SearchClickListener(private val fragment: AllSongsFragment, private val type: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (type) {
            1 -> {
                val fadeIn = Utility.fadeInAnimation()
                val fadeOut = Utility.fadeOutAnimation()
                fadeOut.setAnimationListener(RelativeLayoutHideOnEndListener(fragment))
                fadeIn.setAnimationListener(LinearLayoutShowRefreshListener(fragment))
                // The search box starts to fade in 300 ms after the menu starts to fade out.
                fadeIn.startOffset = 300
                // !! throws if the fragment has not set these views, so the button must only be
                // clickable once it has. clearAnimation first stops any fade still running from an
                // earlier click.
                fragment.rayMenu!!.clearAnimation()
                fragment.rayMenu!!.animation = fadeOut
                fragment.searchBoxHolder!!.clearAnimation()
                fragment.searchBoxHolder!!.animation = fadeIn
            }
        }
    }
}

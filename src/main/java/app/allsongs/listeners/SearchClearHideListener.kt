/*
 * Clears the search text and hides its holder when the fade-out set by SearchCloseClickListener
 * ends, so the old query is gone once the box disappears.
 */
package app.allsongs.listeners

import android.view.View
import android.view.animation.Animation
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/* Listens for an animation ending, then clears and hides the Search UI */
class SearchClearHideListener(private val fragment:AllSongsFragment) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {

            fragment.searchBox!!.setText("")
            // INVISIBLE keeps the holder's layout space, unlike GONE.
            fragment.searchBoxHolder!!.visibility=View.INVISIBLE


        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    }

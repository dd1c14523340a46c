/*
 * Hides the fragment's rayMenu once the animation it listens to ends; start and repeat events are
 * ignored, so the menu stays visible while the animation runs.
 */
package app.allsongs.listeners

import android.view.View
import android.view.animation.Animation
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/* Listens for an animation to stop, and hides the RayMenu */
class RelativeLayoutHideOnEndListener(private val fragment:AllSongsFragment) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        // The !! throws if rayMenu is null when the animation ends.
        fragment.rayMenu!!.visibility=View.INVISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {

    }
}

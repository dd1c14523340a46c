/*
 * Makes the fragment's rayMenu visible once the animation ends; SearchCloseClickListener attaches
 * it to a fade-in that starts after a 400 ms offset.
 */
package app.allsongs.listeners

import android.view.View
import android.view.animation.Animation
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/* Listens for an animation to end, and shows the RayMenu */
class RelativeLayoutShowListener(private val fragment:AllSongsFragment) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {

        // Throws if rayMenu is null at that moment.
        fragment.rayMenu!!.visibility=View.VISIBLE

    }

    override fun onAnimationRepeat(animation: Animation) {

    }
}

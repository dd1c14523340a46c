package app.allsongs.listeners

import android.view.View
import android.view.animation.Animation
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/*
    Listener to hide the RayMenu after its animation ends
 */

/* Listens for the RayMenu animation stopping, and hides it */
class RelativeLayoutHideListener(private val fragment:AllSongsFragment) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
    }

    /**
     * INVISIBLE rather than GONE keeps the RayMenu's space in the layout, so nearby views don't
     * shift when it hides.
     */
    override fun onAnimationEnd(animation: Animation) {
        fragment.rayMenu!!.visibility=View.INVISIBLE

    }

    override fun onAnimationRepeat(animation: Animation) {

    }
}

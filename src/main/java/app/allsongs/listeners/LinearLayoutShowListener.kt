package app.allsongs.listeners

import android.view.View
import android.view.animation.Animation
import com.callaza.horizon.ui.allsongs.AllSongsFragment

/* Listens for an animation to end, and shows the multi-select options */
class LinearLayoutShowListener(private val fragment:AllSongsFragment) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
    }

    /**
     * The multi-select options become visible only when the animation ends, not while it plays.
     */
    override fun onAnimationEnd(animation: Animation) {

        fragment.multiselectOptionHolder!!.visibility=View.VISIBLE

    }

    override fun onAnimationRepeat(animation: Animation) {

    }
}

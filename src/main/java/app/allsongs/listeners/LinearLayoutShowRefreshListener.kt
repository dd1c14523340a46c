package app.allsongs.listeners

import android.os.Handler
import android.view.View
import android.view.animation.Animation
import com.callaza.horizon.ui.allsongs.AllSongsFragment
import tasks.FragmentDelayedRunnable

/* Listens for an animation to end, shows the search box and posts a delayed task to the fragment */
class LinearLayoutShowRefreshListener(private val fragment:AllSongsFragment) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {

        // The holder becomes visible first. Task 1 then runs on the fragment 200 ms later, on the
        // thread that ran this callback.
        fragment.searchBoxHolder!!.visibility=View.VISIBLE
        (Handler()).postDelayed(FragmentDelayedRunnable(fragment,1),200)

    }

    override fun onAnimationRepeat(animation: Animation) {

    }
}

/*
 * Cycles the repeat mode kept on the home activity and pushes it to the service and its three
 * players.
 */
package base

import android.view.View
import android.widget.ImageView

import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.NewHomeActivity

/**
 * The player's repeat icon: each click moves the repeat mode on, off (1) to repeat one (2) to repeat
 * all (3) and back to off, shows it on [icon], and gives it to the bound service.
 */
class RepeatClickListener(private val activity: NewHomeActivity, private val icon: ImageView) : View.OnClickListener {
    override fun onClick(v: View) {
        // For example, 3 becomes 1 and 1 becomes 2; any value of 3 or more wraps to 1, and 0
        // becomes 1.
        val mode = if (activity.repeatMode >= 3) 1 else activity.repeatMode + 1
        activity.repeatMode = mode
        when (mode) {
            1 -> {
                icon.setImageResource(R.drawable.ic_repeat_white_36dp)
                icon.alpha = 0.3f
                // Each content description names the mode the next click moves to, not the current
                // one.
                icon.contentDescription = activity.getString(R.string.repeat_one_description)
            }
            2 -> {
                icon.setImageResource(R.drawable.ic_repeat_one_white_36dp)
                icon.alpha = 1f
                icon.contentDescription = activity.getString(R.string.repeat_all_description)
            }
            3 -> {
                icon.setImageResource(R.drawable.ic_repeat_white_36dp)
                icon.alpha = 1f
                icon.contentDescription = activity.getString(R.string.repeat_off_description)
            }
        }
        // With no bound service, only the icon and the activity's mode change.
        activity.service?.let { service ->
            service.repeatMode = mode
            // Repeat one loops the song in the player itself.
            for (player in listOf(service.playerA, service.playerB, service.playerC)) {
                // Every other mode turns looping off, and a null player is skipped.
                player?.isLooping = mode == 2
            }
        }
    }
}

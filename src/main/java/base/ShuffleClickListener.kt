/*
 * Toggles shuffle on the activity and pushes it to the service, reordering a playlist that has
 * songs.
 */
package base

import android.view.View
import android.widget.ImageView

import com.callaza.horizon.ui.home.NewHomeActivity

/**
 * The player's shuffle icon: each click turns shuffle on (2) or off (1), shows it on [icon] (dimmed
 * when off), and gives it to the bound service, which then plays its playlist in the new order.
 */
class ShuffleClickListener(private val activity: NewHomeActivity, private val icon: ImageView) : View.OnClickListener {
    override fun onClick(v: View) {
        // Any value other than 2, including 0, turns shuffle on.
        val mode = if (activity.shuffleMode == 2) 1 else 2
        activity.shuffleMode = mode
        icon.alpha = if (mode == 2) 1.0f else 0.3f
        activity.service?.let { service ->
            service.shuffleMode = mode
            // With an empty playlist only the mode is stored; there is no order to rebuild.
            if (service.playlist.isNotEmpty()) {
                service.rebuildShuffleOrder()
                service.setCurrentIndex(service.currentIndex)
                // The players next to the current one were prepared for the old order.
                service.prepareAdjacentPlayers()
            }
        }
    }
}

/*
 * Touches a view, so it must be posted to run on the UI thread.
 */
package base

import com.callaza.horizon.ui.home.NewHomeActivity

/** Shows [text] ("position / duration") in the player's duration line. */
class DurationTextRunnable(private val activity: NewHomeActivity, private val text: String) : Runnable {
    override fun run() {
        activity.songDuration!!.text = text
    }
}

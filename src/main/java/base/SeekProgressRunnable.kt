/*
 * Updates one view, so it is posted to run on the UI thread.
 */
package base

import com.callaza.horizon.ui.home.NewHomeActivity

/** Shows a seek's [progress], in percent, in the circular progress view. */
class SeekProgressRunnable(private val activity: NewHomeActivity, private val progress: Float) : Runnable {
    override fun run() {
        // Truncated, so 42.9 shows as 42.
        activity.circularProgressView!!.percent = progress.toInt()
    }
}

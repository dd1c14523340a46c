/*
 * Mirrors playback progress into the home screen's views from a timer thread, handing all view
 * work to the UI thread.
 */
package base

import com.callaza.horizon.Utility
import com.callaza.horizon.ui.home.NewHomeActivity

import java.util.TimerTask

/**
 * Run every second by the home's progress timer: shows the playing position of a song [songLength]
 * ms long in the progress bar, the circular progress view and the duration line ("position /
 * [durationText]"). The views are set on the UI thread; nothing is shown while a seek is under way.
 */
class ProgressTimerTask(
    private val activity: NewHomeActivity,
    private val songLength: Long,
    private val durationText: String
) : TimerTask() {
    override fun run() {
        activity.runOnUiThread {
            // Skipped during a seek, so the timer does not overwrite the position being dragged.
            if (!activity.isSeeking) {
                val position = activity.getCurrentPosition()
                activity.progressBar!!.progress = position
                if (songLength > 0) {
                    // For example, 90000 ms of 180000 gives 50; the length check avoids dividing
                    // by zero.
                    activity.circularProgressView!!.percent = (position * 100 / songLength).toInt()
                }
                activity.songDuration!!.text = Utility.makeTimeString(activity, position.toLong()) + " / " + durationText
            }
        }
    }
}

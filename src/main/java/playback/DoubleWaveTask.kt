/*
 * Clears the listener's wave count before stepping back, so the next wave starts a new count
 * instead of adding to the old one.
 */
package playback

import com.callaza.horizon.services.MusicService
import gesture.HandWaveDetector

/** Runs on the second wave of a double wave: it goes back to the previous song. listener is the wave listener that posted it. */
class DoubleWaveTask(private val service: MusicService, val listener: HandWaveDetector.Listener) : Runnable {
    override fun run() {
        listener.setWaveCount(0)
        service.skipToPrevious()
    }
}

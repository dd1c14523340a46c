/*
 * Resets the listener's wave count to zero first, so the next wave begins a fresh count, then
 * moves the service one song forward.
 */
package playback

import com.callaza.horizon.services.MusicService
import gesture.HandWaveDetector

/**
 * Runs 500 ms after a wave that no second wave followed: a single wave skips to the next song.
 * listener is the wave listener that posted it.
 */
class WaveTimeoutTask(private val service: MusicService, val listener: HandWaveDetector.Listener) : Runnable {
    override fun run() {
        listener.setWaveCount(0)
        service.skipToNext()
    }
}

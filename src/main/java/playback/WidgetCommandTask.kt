/*
 * Turns one command code into one service call when run; any code other than 1, 2 or 3 runs
 * nothing.
 */
package playback

import com.callaza.horizon.services.MusicService

/**
 * A command from the start intent's WIDGET_ACTION_KEY, with the notification's action codes: 1
 * previous, 2 next, 3 play/pause.
 */
class WidgetCommandTask(private val command: Int, private val service: MusicService) : Runnable {
    override fun run() {
        when (command) {
            1 -> service.skipToPrevious()
            2 -> service.skipToNext()
            3 -> service.togglePlayback()
        }
    }
}

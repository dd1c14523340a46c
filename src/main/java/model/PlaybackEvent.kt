/*
 * Defines the home's playback requests as plain classes, so two events are equal only when they
 * are the same object.
 */
package model

import com.callaza.horizon.models.Song

/** What the home asks of playback, through HomeViewModel.dispatch. */
sealed class PlaybackEvent {
    /** Play [songs] from [index] on. */
    class PlaySong(val songs: List<Song>, val index: Int) : PlaybackEvent()

    /** Resume, or start the queue at the current song. */
    class Play : PlaybackEvent()

    class Pause : PlaybackEvent()
}

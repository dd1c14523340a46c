package model

import com.callaza.horizon.models.Song

/** Changes to the now-playing queue, sent to the home view model. */
sealed class PlaylistEvent {
    /** The queue was reordered or shortened; playingIndex is where the playing song now sits. */
    class QueueUpdated(val songs: List<Song>, val playingIndex: Int) : PlaylistEvent()
}

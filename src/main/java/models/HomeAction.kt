package models

import com.callaza.horizon.models.Song

import model.PlaybackEvent

/** What the home's lists ask of the now-playing queue, through HomeViewModel.dispatch. */
sealed class HomeAction {
    /** Add [song] at the end of the queue. */
    class AddToNowPlaying(val song: Song) : HomeAction()

    /** The library's [songs] arrived while [pending] was waiting to be played (null if nothing was). */
    class SongsLoaded(val songs: List<Song>, val pending: PlaybackEvent?) : HomeAction()
}

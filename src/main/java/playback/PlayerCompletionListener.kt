/*
 * Runs when a MediaPlayer finishes: it ignores players that are not current and stops the
 * scheduled tasks. It then either pauses at the end of the play order, or advances the index and
 * starts the next player. With shuffle on (2), positions count in shuffleOrder; with shuffle off,
 * they count in playlist.
 */
package playback

import android.content.Intent
import android.media.MediaPlayer
import com.callaza.horizon.services.MusicService

/**
 * Moves playback on when the current player's song ends. playerIndex is the player this listener
 * sits on (1 = A, 2 = B, 3 = C); a player that is not the current one has no song of its own to
 * finish. With repeat off (1) playback stops after the last song of the play order; a looping
 * player (repeat one) never completes.
 */
abstract class PlayerCompletionListener(val service: MusicService, val playerIndex: Int) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        if (service.currentPlayerIndex != playerIndex) return
        // Ends the auto crossfade, which stops by itself only at full volume, and the finished
        // song's position checker.
        service.cancelScheduledTasks()
        val lastSong = if (service.shuffleMode == 2) service.shuffleIndex == service.shuffleOrder.size - 1
            else service.currentIndex == service.playlist.size - 1
        // Returning here leaves the index on the last song; every other repeat mode goes on to
        // advance.
        if (service.repeatMode == 1 && lastSong) {
            service.pausePlayback()
            service.broadcastUiUpdate(5)
            return
        }
        if (service.shuffleMode == 2)
            // The shuffle position moves before setCurrentIndex reads nextIndex; from the last
            // position, e.g. 4 of 5, it wraps to 0.
            service.shuffleIndex = if (service.shuffleIndex == service.shuffleOrder.size - 1) 0 else service.shuffleIndex + 1
        service.setCurrentIndex(service.nextIndex)
        // The next player holds the next song, and may already be playing from the auto crossfade.
        service.startNextPlayer()
        service.broadcastUiUpdate(3)
        service.sendBroadcast(Intent("song.completion.action"))
    }
}

/*
 * Forwards each session command to the matching MusicService method and keeps no state of its own;
 * only pause and seek make a second call, for the UI or the session status.
 */
package playback

import android.support.v4.media.session.MediaSessionCompat
import com.callaza.horizon.services.MusicService

/**
 * Media-session commands (media buttons, headsets, the lock screen and other controllers) applied
 * to the service's playback.
 */
class MediaSessionCallback(private val service: MusicService) : MediaSessionCompat.Callback() {
    override fun onPlay() {
        service.resumePlayback()
    }

    override fun onPause() {
        service.pausePlayback()
        // pausePlayback sends no UI update of its own; 5 turns the play/pause icons.
        service.broadcastUiUpdate(5)
    }

    override fun onSkipToNext() {
        service.skipToNext()
    }

    override fun onSkipToPrevious() {
        service.skipToPrevious()
    }

    override fun onSeekTo(pos: Long) {
        // With no current player the seek is skipped, yet the status is still refreshed.
        service.currentPlayer?.seekTo(pos.toInt())
        service.updatePlaybackStatus()
    }
}

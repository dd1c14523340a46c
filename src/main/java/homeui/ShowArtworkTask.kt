/*
 * Reads the home's view model when run, not when constructed, so it uses the lists that are
 * current at that moment.
 */
package homeui

import com.callaza.horizon.ui.home.NewHomeActivity

import utils.BitmapLoader

/**
 * Run in the home's lifecycle scope for a song position the home is told of: shows the art of the
 * song at [position] of the queue (of the library while the queue is empty) in the now-playing bar.
 * A position past the end shows nothing new.
 */
class ShowArtworkTask(private val activity: NewHomeActivity, private val position: Int) {
    fun run() {
        val viewModel = activity.homeViewModel
        val songs = viewModel.queue.ifEmpty { viewModel.allSongs }
        // Covers a queue that has shrunk since the position was sent. For example, position 5 with
        // 3 songs does nothing.
        if (position < songs.size) {
            val song = songs[position]
            BitmapLoader.loadAlbumArt(activity, activity.currentPlayingSongArt, song.album, song.albumArt)
        }
    }
}

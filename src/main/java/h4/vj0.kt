package h4

import com.callaza.horizon.models.Song

/** Makes the song handed to the queue and the playlists from a listed song. */
object vj0 {
    @JvmStatic
    fun a(song: Song): Song = Song(song)
}

/*
 * Saves a playlist through PlaylistRepository and reads it back, checking that the song ids keep
 * the order given and that updateSongs replaces them.
 */
package repository

import com.callaza.horizon.data.source.Databases
import com.callaza.horizon.models.Playlist

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistRepositoryTest {
    /**
     * Each test starts from empty databases, so single() sees only this test's playlist.
     */
    @Before
    fun setUp() = Databases.reset()

    @Test
    fun savedPlaylistReadsBackWithItsSongsInOrder() {
        val repository = PlaylistRepository.getInstance(RuntimeEnvironment.getApplication())
        // The ids are out of numeric order, so reading them back unchanged shows the saved order
        // is kept and not sorted.
        val id = repository.savePlaylist(Playlist("Evening", songIds = mutableListOf(30L, 10L, 20L)))

        val stored = repository.getPlaylists().single()
        assertEquals(id, stored.id)
        assertEquals("Evening", stored.name)
        assertEquals(listOf(30L, 10L, 20L), stored.songIds)

        // Drops 10 and reorders the rest, and the stored list becomes exactly the new one.
        repository.updateSongs(id, listOf(20L, 30L))
        assertEquals(listOf(20L, 30L), repository.getPlaylists().single().songIds)
    }
}

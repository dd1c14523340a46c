/*
 * Checks the library sync and the folder scan against five tagged WAV files written under the
 * music folder before each test. The databases are reset first, and each test registers the
 * MediaStore provider itself when it needs one. The last test registers nothing and scans a folder
 * that does not exist.
 */
package sync

import android.preference.PreferenceManager
import android.provider.MediaStore

import com.callaza.horizon.data.source.Databases

import data.DataRepository

import host.AudioFolder

import kotlinx.coroutines.runBlocking

import media.MediaStoreSync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var music: File

    @Before
    fun setUp() {
        Databases.reset()
        MediaStoreSync.getInstance().prepare()
        music = AudioFolder.music()
        AudioFolder.write(File(music, "Rock/b.wav"), "Walk", "Ann", "Roads", "Rock", 12)
        // Lower-case avenue comes first in the results, ahead of Blue and Walk, so the order
        // ignores case.
        AudioFolder.write(File(music, "Rock/a.wav"), "avenue", "Ann", "Roads", "Rock", 11)
        AudioFolder.write(File(music, "Jazz/c.wav"), "Blue", "Ben", "Night", "Jazz", 12)
        // Three seconds long, the only short track.
        AudioFolder.write(File(music, "Jazz/short.wav"), "Jingle", "Ben", "Night", "Jazz", 3)
        // Tagged Rock but kept in its own folder, so excluding by folder and looking up by genre
        // give different results.
        AudioFolder.write(File(music, "Hidden/d.wav"), "Secret", "Cy", "Attic", "Rock", 12)
    }

    @Test
    fun syncStoresTheLibrarySortedLeavingOutExcludedFoldersAndShortTracks() {
        // Hidden is excluded, so Secret never appears among the synced songs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putStringSet("com.callaza.EXCLUDED_FOLDERS_KEY", setOf(File(music, "Hidden").absolutePath)).commit()
        AudioFolder.register(music)
        val repository = DataRepository(context)
        var done = false

        // runBlocking waits for the sync, so the callback has set done before the check.
        runBlocking { SyncManager(context, repository).syncLibrary { done = true } }

        assertTrue(done)
        assertEquals(listOf("avenue", "Blue", "Walk"), repository.getSongs().map { it.title })
        // Walk's 12 seconds are stored as 12000 ms.
        assertEquals(12000L, repository.getSongs().last().duration)

        // With the ignore-short-tracks preference off, the short track is part of the library.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(MediaStoreSync.IGNORE_SHORT_TRACKS_KEY, "0").commit()
        // The second sync over the same repository replaces the songs instead of adding to them,
        // so each title appears once.
        runBlocking { SyncManager(context, repository).syncLibrary {} }
        assertEquals(listOf("avenue", "Blue", "Jingle", "Walk"), repository.getSongs().map { it.title })
    }

    @Test
    fun genreSongsAreTheSongsTaggedWithThatGenre() {
        AudioFolder.register(music)
        // Looks up the Rock genre's id by its name in the genres table.
        val genreId = context.contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Genres._ID), MediaStore.Audio.Genres.NAME + " = ?", arrayOf("Rock"), null)!!
            .use { it.moveToFirst(); it.getInt(0) }

        val songs = MediaStoreSync.getInstance().getGenreSongs(context, genreId)

        // Secret is in Rock despite its folder, and no exclusion is set in this test.
        assertEquals(listOf("avenue", "Secret", "Walk"), songs.map { it.title })
    }

    @Test
    fun folderScanCountsTheSongsOfEachFolderAndGivesEachFileItsSong() {
        AudioFolder.register(music)

        // Scans from the storage root above the music folder, giving a map from each path to its
        // entry.
        val folders = runBlocking { SyncManager(context, DataRepository(context)).scanFolders(music.parent!!) }

        // A folder's count covers every song beneath it, so the music folder has all five and Jazz
        // has two.
        assertEquals(5, folders[music.absolutePath]!!.count)
        assertEquals(2, folders[File(music, "Jazz").absolutePath]!!.count)
        val file = folders[File(music, "Jazz/c.wav").absolutePath]!!
        assertEquals("Blue", file.song.title)
        // For a file entry, the count is the song's duration in ms.
        assertEquals(12000, file.count)
        // No Empty folder was written, so it has no entry.
        assertNull(folders[File(music, "Empty").absolutePath])

        // A plain file among the root's own entries is read as a file too.
        val jazz = runBlocking { SyncManager(context, DataRepository(context)).scanFolders(File(music, "Jazz").path) }
        assertEquals("Blue", jazz[File(music, "Jazz/c.wav").absolutePath]!!.song.title)
    }

    @Test
    fun folderScanOfARootThatCannotBeListedFindsNothing() {
        // A missing folder cannot be listed, so the scan returns an empty map rather than failing.
        val folders = runBlocking { SyncManager(context, DataRepository(context)).scanFolders(File(music, "Missing").path) }

        assertTrue(folders.isEmpty())
    }
}

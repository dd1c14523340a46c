/*
 * Writes a version 1 database file by hand, holding one playlist, and opens it through
 * AppDatabase. The check is that the playlist survives the migrations and that a song inserted
 * without a track reads back with track 0.
 */
package com.callaza.horizon.data.source

import android.database.sqlite.SQLiteDatabase

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    @Before
    fun setUp() = Databases.reset()

    @Test
    fun versionOneDatabaseMigratesAndKeepsItsPlaylists() {
        val context = RuntimeEnvironment.getApplication()
        val file = context.getDatabasePath("impulse.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL)")
            db.execSQL("CREATE TABLE `playlist_songs` (`playlistId` INTEGER NOT NULL, `position` INTEGER NOT NULL, " +
                    "`songId` INTEGER NOT NULL, PRIMARY KEY(`playlistId`, `position`))")
            db.execSQL("INSERT INTO playlists (id, name) VALUES (7, 'Road')")
            // The user version of 1 is what makes Room treat the file as an old schema that needs
            // migrating.
            db.version = 1
        }

        // Room runs MIGRATION_1_2 and MIGRATION_2_3, then validates the schema against the entities.
        val database = AppDatabase.getDatabase(context)
        assertEquals("Road", database.playlistDao().getPlaylists().single().name)

        database.openHelper.writableDatabase.execSQL(
            "INSERT INTO user_songs (id, title, artistId, artist, albumId, album, albumArt, duration) " +
                    "VALUES (1, 'Song', 2, 'Artist', 3, 'Album', 'art', 1000)")
        // The insert leaves the track column out, so the entity's track of 0 comes from the
        // migrated table.
        assertEquals(0, database.songDao().getAll().single().track)
    }
}

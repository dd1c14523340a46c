/*
 * Defines the Room database that holds user songs, playlists and playlist song links, and hands
 * out one shared instance. getDatabase builds it once, registering the schema migrations from
 * version 1 through 3, so existing installs keep their data when the schema version rises.
 */
package com.callaza.horizon.data.source

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import dao.PlaylistDao
import dao.SongDao

@Database(
    entities = [UserSongs::class, Playlists::class, PlaylistSongsTable::class],
    version = 3,
)
abstract class AppDatabase: RoomDatabase() {
    abstract fun songDao(): SongDao
    abstract fun playlistDao(): PlaylistDao

    companion object{
        private var INSTANCE: AppDatabase? = null
        /**
         * Synchronized so that two threads calling at once cannot build two database instances.
         * Building from the application context keeps the instance from holding an activity.
         */
        @Synchronized
        fun getDatabase(context: Context): AppDatabase {
            // if the INSTANCE is null, then create the database
            if (INSTANCE == null) {
                INSTANCE = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "impulse.db"
                ).addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .allowMainThreadQueries()
                    .build()
            }
            return INSTANCE!!
        }

        /**
         * Upgrading from version 1 adds the user_songs table, and IF NOT EXISTS keeps the step
         * from failing when the table is already there.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1,2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `user_songs` (" +
                        "`id` INTEGER NOT NULL, " +
                        "`title` TEXT NOT NULL, " +
                        "`artistId` INTEGER NOT NULL, " +
                        "`artist` TEXT NOT NULL, " +
                        "`albumId` INTEGER NOT NULL, " +
                        "`album` TEXT NOT NULL, " +
                        "`albumArt` TEXT NOT NULL, " +
                        "`duration` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))"

                )
            }
        }

        private val MIGRATION_2_3: Migration = object: Migration(2,3){
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get 0 in the new track column.
                database.execSQL("ALTER TABLE `user_songs` ADD COLUMN `track` INTEGER DEFAULT 0")
            }

        }
    }
}

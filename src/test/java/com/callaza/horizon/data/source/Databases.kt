package com.callaza.horizon.data.source

import repository.PlaylistRepository

/** Robolectric keeps static fields between tests: each test starts on a new database file and new singletons. */
object Databases {
    fun reset() {
        for (holder in listOf(AppDatabase::class.java, PlaylistRepository::class.java)) {
            val field = holder.declaredFields.single { it.name == "INSTANCE" || it.name == "instance" }
            field.isAccessible = true
            field.set(null, null)
        }
    }
}

/*
 * Nulls the static singleton field of AppDatabase, PlaylistRepository and the lifecycle view model
 * factory by reflection, so the next use builds a new one.
 */
package com.callaza.horizon.data.source

import androidx.lifecycle.ViewModelProvider

import repository.PlaylistRepository

/**
 * Robolectric keeps static fields between tests: each test starts on new database singletons, and view models
 * are made with the test's own application (lifecycle's factory keeps the first one it was given).
 */
object Databases {
    fun reset() {
        for (holder in listOf(AppDatabase::class.java, PlaylistRepository::class.java, ViewModelProvider.AndroidViewModelFactory::class.java)) {
            // single throws unless exactly one field of the class has one of the three names.
            val field = holder.declaredFields.single { it.name == "INSTANCE" || it.name == "instance" || it.name == "sInstance" }
            field.isAccessible = true
            field.set(null, null)
        }
    }
}

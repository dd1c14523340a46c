/*
 * Sets up the application-wide image loader and wipes the default shared preferences once, on the
 * first launch.
 */
package com.callaza.horizon.base

import android.preference.PreferenceManager

import base.BaseApplication

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class MyApplication : BaseApplication() {
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()

        // Every image shown through the loader is cached in memory and on disk unless a caller
        // supplies other options.
        val defaultConfig = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build()


        ImageLoader.getInstance().init(
            ImageLoaderConfiguration.Builder(applicationContext)
                .defaultDisplayImageOptions(defaultConfig)
                .build()
        )

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()

        // The flag defaults to true, so the first run clears every stored preference and then
        // records false, which stops later launches from clearing again.
        if (prefs.getBoolean("pref_clearAllKeys", true)) {
            editor.clear()
            editor.putBoolean("pref_clearAllKeys", false)
            editor.apply()
        }
    }
}

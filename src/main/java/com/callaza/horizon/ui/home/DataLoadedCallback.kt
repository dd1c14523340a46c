/*
 * Passes the end of HomeViewModel.loadLibrary on to NewHomeActivity.updateNowPlaying.
 */
package com.callaza.horizon.ui.home

/** Told by HomeViewModel.loadLibrary once the library is loaded: the home shows its now-playing song. */
class DataLoadedCallback(private val activity: NewHomeActivity) {
    fun onDataLoaded() {
        activity.updateNowPlaying(false)
    }
}

/*
 * Adapts three UI callbacks around one wrapped `target`, and each callback casts it to the screen
 * it expects. A boolean settings toggle switches the window between fullscreen and forced
 * non-fullscreen. An album grid click records the chosen album in the view model and then swaps
 * the pager to the album detail page. A song-list observer forwards loaded songs into the home
 * view model and refreshes the now-playing display.
 */
package app.listeners

import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.preference.Preference
import com.callaza.horizon.interfaces.CustomOnClickListener
import com.callaza.horizon.settingFragments.InterfaceSettingsFragment
import com.callaza.horizon.ui.album.AlbumsFragment
import com.callaza.horizon.ui.home.NewHomeActivity
import models.HomeAction
import model.PageItem
import com.callaza.horizon.models.Song
import pages.PageType

class EventListener(val target: Any) :
    Preference.OnPreferenceChangeListener, CustomOnClickListener,
    Observer<List<Song>> {
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val thisRef = target as InterfaceSettingsFragment

        // The opposite flag is cleared before the new one is set, so the two flags are never left
        // on together; if the activity is null, no flag changes.
        if (newValue as Boolean)
        {
            thisRef.activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            // hide status bar
            thisRef.activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        else{
            thisRef.activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // show status bar
            thisRef.activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        }
        return true
    }

    override fun onItemClick(view: View, position: Int) {
        val thisRef = target as AlbumsFragment

        // Position and album id are stored before navigating, so the detail page can read the
        // selection when it is built.
        thisRef.viewModel.selectedAlbumPosition = position
        thisRef.viewModel.selectedAlbumId =
            thisRef.adapter!!.albums[position].id
        val navigationRequest = PageItem(PageType.ALBUM_DETAIL, null)
        (thisRef.activity as NewHomeActivity?)!!.replacePagerItem(PageType.ALBUMS, navigationRequest)
    }

    /**
     * Each emission dispatches SongsLoaded together with the view model's current state, then
     * refreshes now-playing with false.
     */
    override fun onChanged(targetArray: List<Song>) {
        val thisRef = target as NewHomeActivity
        thisRef.homeViewModel.dispatch(
            HomeAction.SongsLoaded(targetArray, thisRef.homeViewModel.currentState),
            )
        thisRef.updateNowPlaying(false)
    }
}

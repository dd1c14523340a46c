/*
 * Routes several unrelated UI callbacks to one wrapped `target`, whose type each callback assumes
 * for itself: a string array for preference summaries, the main settings fragment for the
 * share-app click, and the album detail fragment for context-menu actions. Each entry point casts
 * `target` on its own, so one instance is only usable for the callbacks that match what was passed
 * in. The menu path reads the album fragment's song list and selected position, and then
 * dispatches to the view model, the playlist helper or a share chooser.
 */
package app.listeners

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import android.widget.Toast
import androidx.preference.Preference
import com.callaza.horizon.models.Song
import com.callaza.horizon.settingFragments.SettingsMainFragment
import com.callaza.horizon.ui.album.AlbumDetailFragment
import menu.ContextMenu
import models.HomeAction
import utils.BitmapLoader

class ActionListener(val target: Any) :
    Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ContextMenu.OnMenuItemSelectedListener,
    w5.d_2 {
    /**
     * Hands back the wrapped target unchanged and ignores the container argument.
     */
    override fun c(container: w5.b_2): Any {
        return target

    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Here the target must be the array of start-up screen labels, indexed by the list
        // preference's stored value.
        val startUpScreensArray = target as Array<String>
        // The new value is a numeric string index; for example "1" selects startUpScreensArray[1]
        // as the summary, so the index must fall inside the array.
        preference.summary = startUpScreensArray[Integer.parseInt(newValue as String)]
        return true
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val thisRef = target as SettingsMainFragment
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        // The share text ends with this app's own package name, read from the fragment's context,
        // so the link follows whichever build is installed.
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Control your Music using Gestures with Sample App https://store.example/details?id=" + thisRef.requireContext().packageName,
        )
        // If no activity can handle the chooser, the exception is swallowed and the click is still
        // reported as handled.
        try {
                thisRef.startActivity(
                    Intent.createChooser(
                        sharingIntent,
                        "Select an action",
                    ),
                )
        } catch (ex: ActivityNotFoundException) {
            // no app available to share with
        }
        return true
    }

    override fun onMenuItemSelected(menu: ContextMenu, position: Int, action: Int) {
        val thisRef = target as AlbumDetailFragment
        // The song list is asserted non-null; an empty list skips every action, which also keeps
        // the index lookup below from running.
        if(thisRef.songs!!.size != 0){
            val currentSong = thisRef.songs!![thisRef.selectedPosition]

            // Only action codes 2, 3 and 7 do anything; any other code is ignored.
            when (action) {
                2 ->
                {
                    val nowPlayingSong = HomeAction.AddToNowPlaying(Song(currentSong))
                    thisRef.viewModel.dispatch(nowPlayingSong)
                    Toast.makeText(thisRef.context, "Added to Now Playing", Toast.LENGTH_SHORT).show()
                }
                3 ->
                BitmapLoader.addToPlaylist(
                    thisRef.activity,
                    Song(currentSong),
                )

                7 ->
                {
                    // Builds the MediaStore external audio URI for this song's id, so id 42
                    // becomes the base audio URI with "/42" appended.
                    val contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentSong.id)
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "audio/*"
                    share.putExtra(Intent.EXTRA_STREAM, contentUri)
                    thisRef.startActivity(Intent.createChooser(share, "Share Sound File"))
                }
            }
        }
    }
}

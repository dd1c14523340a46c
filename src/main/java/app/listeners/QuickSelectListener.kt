/*
 * Runs the all-songs context menu actions on the song at the fragment's last long-pressed index.
 * The song's media store id becomes a content URI, which delete, the path lookup and the ringtone
 * all use. Delete and tag editing open dialogs. Delete takes the song out of the adapter's shown
 * and unfiltered lists before deleting it from the media store. Tag editing hands the edited
 * fields to SongTagSaveThread while the dialog stays open. Action numbers not listed do nothing.
 */
package app.listeners

import android.content.ContentUris
import android.content.Intent
import android.graphics.Typeface
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.allsongs.listeners.SongTagSaveThread
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.allsongs.AllSongsFragment
import com.callaza.horizon.views.CustomTextView
import com.ringdroid.RingdroidEditActivity
import dialogs.DialogUtils
import menu.ContextMenu
import models.HomeAction
import utils.BitmapLoader

/**
 * The all-songs row menu, for the row last long-pressed: 2 add to queue, 3 add to a playlist,
 * 4 delete (after a confirmation), 7 share, 8 edit tags, 9 song cutter, 10 set as ringtone.
 */
class QuickSelectListener(private val fragment: AllSongsFragment) : ContextMenu.OnMenuItemSelectedListener {

    /**
     * Reads the adapter and the index fresh on each call; with no adapter yet, the selection is
     * dropped.
     */
    override fun onMenuItemSelected(menu: ContextMenu, position: Int, action: Int) {
        val adapter = fragment.songAdapter ?: return
        // The list may have shrunk since the long-press; then no action runs.
        if (fragment.lastIndex >= adapter.songs.size) return
        val context = fragment.requireContext()
        val song = adapter.songs[fragment.lastIndex]
        // For example, id 42 gives the external audio URI with /42 appended.
        val trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id)
        when (action) {
            2 -> {
                fragment.viewModel.dispatch(HomeAction.AddToNowPlaying(song))
                Toast.makeText(context, "Added to Now Playing", Toast.LENGTH_SHORT).show()
            }
            3 -> fragment.showPlaylists(null)
            4 -> confirmDelete(song, trackUri)
            7 -> BitmapLoader.shareSong(fragment, song)
            8 -> editTags(song)
            9 -> {
                // The song cutter is given the file's path, not the content URI; a song gone from
                // the media store has none, and then the cutter does not open.
                val intent = Intent(context, RingdroidEditActivity::class.java)
                intent.action = Intent.ACTION_EDIT
                // The elvis return leaves onMenuItemSelected itself, not only this branch.
                intent.data = Uri.parse(fragment.getPath(trackUri) ?: return)
                intent.putExtra("was_get_content_intent", true)
                // Started for a result with request code 1, so the result comes back to the
                // fragment.
                fragment.startActivityForResult(intent, 1)
            }
            10 -> {
                // Below API 23 there is no write-settings permission to check, so the ringtone is
                // set directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, trackUri)
                    Toast.makeText(context, "Ringtone Set", Toast.LENGTH_SHORT).show()
                } else {
                    // Without write-settings access the system screen for it opens; the user picks
                    // the action again afterwards.
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    // A package: URI opens the write-settings page for this app only.
                    intent.data = Uri.parse("package:" + context.packageName)
                    fragment.startActivity(intent)
                }
            }
        }
    }

    /**
     * Builds the custom title the delete dialog uses: a CustomTextView with 21 sp text, padded 30
     * px on the left and 20 px on top.
     */
    private fun dialogTitle(text: Int): CustomTextView {
        val title = CustomTextView(fragment.requireContext())
        title.textSize = 21f
        title.setPadding(30, 20, 0, 0)
        title.setText(text)
        return title
    }

    /**
     * Nothing changes until Delete is pressed; Cancel only closes the dialog.
     */
    private fun confirmDelete(song: Song, trackUri: Uri) {
        val context = fragment.requireContext()
        val message = CustomTextView(context)
        message.setText(R.string.delete_song_msg)
        message.textSize = 18f
        val dialog = AlertDialog.Builder(context)
            .setCustomTitle(dialogTitle(R.string.delete_song))
            .setView(message, 30, 30, 10, 0)
            .setPositiveButton("Delete") { _, _ ->
                val adapter = fragment.songAdapter!!
                // The song is found again by equality rather than by the long-pressed index, since
                // the list may change while the dialog is open; if it is gone from the shown list,
                // only the steps after this run.
                val index = adapter.songs.indexOf(song)
                if (index >= 0) {
                    adapter.songs.removeAt(index)
                    // Notified after the removal, so the adapter updates the row at the index it
                    // had.
                    adapter.notifyItemRemoved(index)
                }
                // The unfiltered list is a separate list, so the song is removed from it too; when
                // it is null this step is skipped.
                adapter.unfilteredSongs?.remove(song)
                // The media store entry is deleted last, through the content resolver, with no
                // selection.
                context.contentResolver.delete(trackUri, null, null)
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .create()
        DialogUtils.showWithBackground(dialog, R.drawable.grad5)
    }

    private fun editTags(song: Song) {
        val context = fragment.requireContext()
        // A track shorter than a second is taken for a file whose tags cannot be edited.
        if (song.duration < 1000) {
            Toast.makeText(context, "Invalid format", Toast.LENGTH_SHORT).show()
            return
        }
        // Inflated with no parent, since the dialog's view is set below.
        val dialogView = fragment.layoutInflater.inflate(R.layout.edit_tag_dialog, null)
        val title = dialogView.findViewById<EditText>(R.id.dialog_title)
        val artist = dialogView.findViewById<EditText>(R.id.dialog_artist)
        val album = dialogView.findViewById<EditText>(R.id.dialog_album)
        // The font is loaded from the app's assets on each call and set on all three fields.
        val font = Typeface.createFromAsset(context.assets, "fonts/JosefinSans-Regular.ttf")
        title.typeface = font
        artist.typeface = font
        album.typeface = font
        title.setText(song.title)
        artist.setText(song.artist)
        album.setText(song.album)
        val loading = dialogView.findViewById<ProgressBar>(R.id.loading_spinner)
        val editTagHolder = dialogView.findViewById<LinearLayout>(R.id.edit_tag_holder)
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setPositiveButton("Ok", null)
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .create()
        // The positive button exists only once the dialog is shown, so its listener is replaced
        // after showing; a button listener given through the builder would dismiss the dialog on
        // click, and this one does not.
        DialogUtils.showWithBackground(dialog, R.drawable.grad5)
        // The dialog stays open while the tags are written, with the form dimmed and locked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(View.OnClickListener {
            loading.visibility = View.VISIBLE
            title.isEnabled = false
            artist.isEnabled = false
            album.isEnabled = false
            editTagHolder.alpha = 0.5f
            // The thread is started with the song and its id, the fragment, the three fields, the
            // holder and the dialog it works on.
            SongTagSaveThread(song.id, fragment, album, artist, title, song, editTagHolder, dialog).start()
        })
    }
}

package app.allsongs.listeners

import android.content.ContentUris
import android.provider.MediaStore
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.callaza.horizon.ui.allsongs.AllSongsFragment
import com.callaza.horizon.models.Song
import tagdata.TagFields
import tagerrors.TagException
import tagio.TagFileIO
import java.io.File
import java.io.IOException

class SongTagSaveThread(mediaId:Long,fragment:AllSongsFragment,editable_albumName:EditText,editable_artistTag:EditText,editable_songTitle:EditText,songInfo: Song,editTagHolder:LinearLayout,dialog : AlertDialog) : Thread() {
    private val mediaId = mediaId
    private val fragment = fragment
    private val editable_albumName = editable_albumName
    private val editable_artistTag = editable_artistTag
    private val editable_songTitle = editable_songTitle
    private val songInfo = songInfo
    private val editTagHolder = editTagHolder
    private val dialog = dialog
    /**
     * Runs off the UI thread because it reads and rewrites the audio file. Only the UI update is
     * posted back at the end.
     */
    override fun run() {
        val contentUri = ContentUris.withAppendedId(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            mediaId)
        val path = fragment.getPath(contentUri)
        // A song gone from the media store has no path; reading "" then fails like any unreadable file.
        val fileSource = File(path ?: "")
        var saved = false
        try {
            val tag = TagFileIO().read(fileSource)
            // If no tag is read, neither the file nor songInfo changes, but the UI update below
            // still runs, and the user is told the tags were not saved.
            if(tag != null) {
                TagFields(tag.name)

                val values = TagFields("name")
                values.put("album", editable_albumName.text.toString())
                values.put("artist", editable_artistTag.text.toString())
                values.put("title", editable_songTitle.text.toString())
                TagFileIO().write(fileSource, tag, values)
                // songInfo is updated only after write returns, so a write that throws leaves the
                // in-memory song unchanged.
                songInfo.title=editable_songTitle.text.toString()
                songInfo.album=editable_albumName.text.toString()
                songInfo.artist=editable_artistTag.text.toString()
                saved = true


            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: TagException) {
            e.printStackTrace()
        }
        // This is posted after a successful save and after a caught IOException or TagException
        // alike; a save that did not happen is also told in a toast.
        fragment.requireActivity().runOnUiThread(TagUpdateRunnable(fragment,path,editable_songTitle,editable_artistTag,editable_albumName,editTagHolder,dialog))
        if (!saved) fragment.requireActivity().runOnUiThread { Toast.makeText(fragment.requireContext(), "Tags could not be saved", Toast.LENGTH_SHORT).show() }
    }
}

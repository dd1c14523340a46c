/*
 * Works on the fragment's shared state. A folder tap replaces the list, the current folder and the
 * path label in place. A file tap changes none of these and hands songs to the view model.
 */
package listeners

import android.view.View
import android.widget.AdapterView

import com.callaza.horizon.models.Song
import com.callaza.horizon.ui.FolderFragment
import media.MediaFileFilter

/**
 * A tap on a folder lists its entries that hold counted media and are not excluded; a tap on a file
 * plays the files listed with it, from that one.
 */
class FolderClickListener(private val fragment: FolderFragment) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val file = fragment.folderList!![position]
        if (file.isDirectory) {
            fragment.atRoot = false
            fragment.currentDir = file
            fragment.folderList!!.clear()
            for (child in file.listFiles(MediaFileFilter())!!) {
                val childPath = child.absolutePath
                // Only paths present in folderCount are listed, so entries the filter accepts but
                // the scan did not count are left out.
                if (fragment.folderCount!!.containsKey(childPath) && !fragment.excludedFolders!!.contains(childPath)) {
                    fragment.folderList!!.add(child)
                }
            }
            fragment.pathView!!.text = fragment.toDisplayPath(file.absolutePath)
            // The list is sorted after it is filled, and then the adapter redraws the whole list.
            fragment.sortFolders()
            fragment.adapter!!.notifyDataSetChanged()
        } else {
            val songs = ArrayList<Song>()
            var index = 0
            for (entry in fragment.folderList!!) {
                if (entry.isFile) {
                    // The index counts files only. For example, with [Live/, a.mp3, b.mp3],
                    // tapping b.mp3 gives songs [a, b] and index 1.
                    if (entry == file) {
                        index = songs.size
                    }
                    songs.add(fragment.folderCount!![entry.absolutePath]!!.song)
                }
            }
            fragment.viewModel.playSongs(songs, index)
        }
    }
}

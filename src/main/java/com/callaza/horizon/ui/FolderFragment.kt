/*
 * Browses the storage folders that hold media, starting at a top level that lists internal storage
 * and, when it exists and has media, the first storage directory found by BitmapLoader. onCreate
 * must run first: it takes the per-path Folder map from the shared HomeViewModel and fills
 * folderList. onCreateView then reads the excluded set from the default preferences, binds
 * folderList to FolderAdapter and wires the click, long-click and menu listeners, each of which
 * receives this fragment. onBackPressed rebuilds folderList in place for the parent directory and
 * notifies the adapter. getView looks up each row's song count or duration in folderCount by
 * absolute path.
 */
package com.callaza.horizon.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.callaza.horizon.Constants
import com.callaza.horizon.Utility
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.HomeViewModel
import com.callaza.horizon.views.CustomTextView
import com.squareup.picasso.Picasso

import utils.BitmapLoader
import menu.ContextMenu
import menu.ContextMenuItem
import media.MediaFileFilter
import com.callaza.horizon.models.Folder
import listeners.FolderClickListener
import listeners.FolderComparator
import listeners.FolderLongClickListener
import listeners.FolderMenuListener

import java.io.File
import java.util.Collections
import java.util.HashSet

class FolderFragment : Fragment() {
    var list: Array<File>? = null
    var adapter: FolderAdapter? = null
    val viewModel: HomeViewModel by activityViewModels()
    /** The first listing is the top level, where a back press throws. */
    var atRoot: Boolean = true
    var mContext: Context? = null
    private var listView: ListView? = null
    var pathView: CustomTextView? = null
    var folderList: ArrayList<File>? = null
    var pendingIndex: Int = 0
    /**
     * Keyed by absolute path. Only paths with an entry here are listed, and getView reads each
     * row's count or song from that entry.
     */
    var folderCount: Map<String, Folder>? = null
    var currentDir: File? = null
    private var sdCardDir: File? = null
    lateinit var preferences: SharedPreferences
    /**
     * Absolute paths, filled in onCreateView. Until then it is null, so onBackPressed relies on
     * the view having been created.
     */
    var excludedFolders: Set<String>? = null
    private lateinit var rootPath: String
    /**
     * Stays null unless onCreate found a storage directory that exists.
     */
    private var externalPath: String? = null
    var contextMenu: ContextMenu? = null

    companion object {
        const val EXCLUDED_FOLDERS_KEY = "com.callaza.EXCLUDED_FOLDERS_KEY"
    }

    /**
     * The display form of a path, e.g. "/storage/emulated/0/Music" becomes "/Internal Storage/Music".
     * The excluded-folder set holds absolute paths, as the song queries match them against the
     * files' paths. The external branch needs externalPath, which is set only when a storage
     * directory was found and exists.
     */
    fun toDisplayPath(absPath: String): String {
        // The false argument is ignoreCase, so the match is case-sensitive and every occurrence of
        // the root is replaced. Any path outside rootPath takes the external branch and needs
        // externalPath to be non-null.
        return if (absPath.startsWith(rootPath)) {
            absPath.replace(
                rootPath, "/Internal Storage",
                false
            )
        } else {
            absPath.replace(
                externalPath!!, "/External Storage",
                false
            )
        }
    }

    fun sortFolders() {
        // Sorts in place. The adapter holds this same list, so callers must notify it after
        // sorting, as onBackPressed does.
        Collections.sort(folderList, FolderComparator)
    }

    fun onBackPressed() {
        // Any exception raised in the body, including a failed !! assertion, leaves as a new plain
        // Exception.
        try {
            if (atRoot) {
                throw Exception()
            } else {
                // The parent becomes the directory listed next, unless the current directory is a
                // storage root.
                val parent = currentDir!!.parent
                // The list is cleared in place rather than replaced, because FolderAdapter keeps a
                // reference to this same list object.
                folderList!!.clear()
                // Backing out of either storage root rebuilds the top level as onCreate does:
                // internal root first, then the external directory only if it still exists and has
                // a count entry.
                if (currentDir!!.absolutePath == rootPath || currentDir!!.absolutePath == externalPath) {
                    atRoot = true
                    pathView!!.text = "/"
                    val root = File(rootPath)
                    folderList!!.add(root)
                    sdCardDir?.let { sd ->
                        if (sd.exists() && folderCount!!.containsKey(externalPath)) {
                            folderList!!.add(sd)
                        }
                    }
                } else {
                    atRoot = false
                    currentDir = File(parent)
                    // Only children that pass MediaFileFilter are considered.
                    val files = currentDir!!.listFiles(MediaFileFilter())
                    val length = files.size
                    var index = 0
                    while (index < length) {
                        val currentPath = files[index].absolutePath
                        // A child is listed only if it has media counted in folderCount and its
                        // path is not excluded.
                        if (folderCount!!.containsKey(currentPath) && !excludedFolders!!.contains(
                                currentPath
                            )
                        ) {
                            folderList!!.add(files[index])
                        }
                        index++
                    }
                    // For example, returning to "/storage/emulated/0/Music" shows "/Internal
                    // Storage/Music".
                    pathView!!.text = toDisplayPath(parent)
                }
                sortFolders()
                // Without this the ListView would keep drawing the rows of the directory just
                // left.
                adapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            throw Exception()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map is read once from the LiveData's current value and is not observed here.
        // updateList replaces it later.
        folderCount = viewModel.foldersLiveData.value
        // The primary shared storage directory, for example "/storage/emulated/0". toDisplayPath
        // and getView compare against it.
        rootPath = Environment.getExternalStorageDirectory().toString()
        currentDir = File(rootPath)
        list = currentDir!!.listFiles(MediaFileFilter())
        folderList = ArrayList()
        folderList!!.add(currentDir!!)
        // Only the first directory returned is used as the external storage.
        val sdCardDirs = BitmapLoader.getStorageDirectories(context)
        if (sdCardDirs.isNotEmpty()) {
            val root = sdCardDirs[0]
            sdCardDir = File(root)
        }
        sdCardDir?.let { sd ->
            if (sd.exists()) {
                externalPath = sd.absolutePath
                // The external directory appears at the top level only when folderCount has an
                // entry for its path.
                if (folderCount!!.containsKey(externalPath)) {
                    folderList!!.add(sd)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.folder_fragment, container, false)
        mContext = context
        contextMenu = ContextMenu(mContext)
        listView = v.findViewById(R.id.pathlist) as ListView
        pathView = v.findViewById(R.id.path) as CustomTextView
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        excludedFolders =
            preferences.getStringSet(Companion.EXCLUDED_FOLDERS_KEY, HashSet<String>())
        pathView!!.text = "/"
        // The top-level rows are sorted before the adapter is first bound.
        sortFolders()
        // The adapter gets folderList itself, so later in-place changes show up after
        // notifyDataSetChanged.
        adapter = FolderAdapter(mContext, R.layout.folder_row, folderList)
        listView!!.setAdapter(adapter)
        val listener = FolderClickListener(this)
        val playItem = ContextMenuItem(Constants.ID_PLAY, "Play", resources.getDrawable(R.drawable.ic_play_arrow_white_36dp))
        val addToPlaylistItem = ContextMenuItem(Constants.ID_ADD_TO_PLAYLIST, "Add to Playlist", resources.getDrawable(R.drawable.ic_playlist_add_white_36dp))
        val shareItem = ContextMenuItem(Constants.ID_SHARE, "Share", resources.getDrawable(R.drawable.ic_share_white_36dp))
        val addToQueueItem = ContextMenuItem(Constants.ID_ADD_TO_NOW_PLAYING, "Add To Queue", resources.getDrawable(R.drawable.ic_queue_white_36dp))
        val excludeItem = ContextMenuItem(11, "Exclude it!", resources.getDrawable(R.drawable.ic_remove_circle_white_36dp))
        contextMenu!!.add(playItem)
        contextMenu!!.add(addToQueueItem)
        contextMenu!!.add(excludeItem)
        contextMenu!!.add(addToPlaylistItem)
        contextMenu!!.add(shareItem)
        contextMenu!!.listener = FolderMenuListener(this)
        listView!!.setOnItemLongClickListener(FolderLongClickListener(this))
        listView!!.setOnItemClickListener(listener)
        return v
    }

    fun updateList(map: HashMap<String, Folder>?) {
        // Only the reference is swapped and no notify is issued, so visible rows show the new
        // counts only when they are next bound.
        folderCount = map
    }

    inner class FolderAdapter(
        context: Context?,
        resource: Int,
        objects: List<File>?
    ) : ArrayAdapter<File>(context!!, resource, objects!!) {
        /**
         * The same list object as folderList, so positions always match what onBackPressed last
         * built.
         */
        private val itemsList = objects

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView: View
            // A recycled row is reused and every field below is reset, so no text or visibility
            // carries over from its previous position.
            if (convertView == null) {
                rowView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.folder_row, parent, false)
            } else {
                rowView = convertView
            }

            val folderName = rowView.findViewById<CustomTextView>(R.id.folder_name)
            val songCountView = rowView.findViewById<CustomTextView>(R.id.song_count)
            val folderIcon = rowView.findViewById<ImageView>(R.id.folder_icon)

            val file = itemsList!![position]
            val absolutePath = file.absolutePath

            // The storage roots are checked before the general case, because they have no count
            // entry to show and are labelled instead of named.
            when {
                // Case: Internal Storage
                absolutePath == rootPath -> {
                    folderName.text = "Internal Storage"
                    songCountView.visibility = View.INVISIBLE

                    Picasso.with(mContext)
                        .load(R.drawable.ic_folder_open_white_36dp)
                        .into(folderIcon)
                }

                // Case: External Storage
                file.absolutePath == externalPath -> {
                    folderName.text = "External Storage"
                    songCountView.visibility = View.INVISIBLE

                    Picasso.with(mContext)
                        .load(R.drawable.ic_folder_open_white_36dp)
                        .into(folderIcon)
                }

                // Case: File or Folder
                else -> {
                    songCountView.visibility = View.VISIBLE
                    folderName.text = file.name

                    // The lookup uses the absolute path, and the !! below requires an entry. Rows
                    // other than the roots are added only when their path is a key.
                    val info = folderCount!![file.absolutePath]

                    if (file.isFile) {
                        // File case
                        val duration = info!!.song?.duration ?: 0L
                        val readable = Utility.makeTimeString(mContext, duration)

                        Picasso.with(mContext)
                            .load(R.drawable.ic_music_note_white_36dp)
                            .into(folderIcon)

                        songCountView.text = readable
                    } else {
                        // Folder case
                        val count = info!!.count
                        // A count of 1 reads "1 Song", and 3 reads "3 Songs".
                        if (count == 1) {
                            songCountView.text = "$count Song"
                        } else {
                            songCountView.text = "$count Songs"
                        }
                        Picasso.with(mContext)
                            .load(R.drawable.ic_folder_open_white_36dp)
                            .into(folderIcon)
                    }
                }
            }

            return rowView
        }
    }
}

/*
 * Shows the albums as a fast-scrolling grid, builds a long-press menu for each album, and saves a
 * picked image path as that album's artwork. onCreateView sets up the context, preferences,
 * adapter and layout manager that the other methods use, so it must run before any result or click
 * arrives. The position field links the artwork result to an album: its title becomes the
 * preferences key for the chosen image path. A click swaps the albums page for an album detail
 * page through NewHomeActivity.
 */
package com.callaza.horizon.ui.album

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import adapters.AlbumListAdapter
import callbacks.ContextMenuListener
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.HomeViewModel
import com.callaza.horizon.ui.home.NewHomeActivity
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import menu.ContextMenu
import menu.ContextMenuItem
import handlers.ContextMenuItemListener
import java.io.File
import app.listeners.EventListener
import app.listeners.InterfacePreferenceListener
import model.PageItem
import pages.PageType
import utils.BitmapLoader

class AlbumsFragment : Fragment() {

    @JvmField
    var adapter: AlbumListAdapter? = null
    var recyclerView: FastScrollRecyclerView? = null
    var layoutManager: GridLayoutManager? = null
    var fragmentContext: Context? = null
    var contextMenu: ContextMenu? = null
    /**
     * Index into adapter.albums; onActivityResult reads it to choose which album title keys the
     * saved artwork path.
     */
    var position = 0

    var preferences: SharedPreferences? = null
    /**
     * Set to true on every OK result with request code 101, even when no path is stored.
     */
    var artworkUpdated = false
    var artworkView: ImageView? = null
    val viewModel: HomeViewModel by activityViewModels()

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only an OK result for request code 101 is handled; any other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            artworkUpdated = true
            val uri = intent!!.data
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = fragmentContext!!.contentResolver.query(uri!!, proj, null, null, null)
            cursor?.use {
                // The path comes from the DATA column; when the provider gives no row or no such
                // column, or the path is null, nothing is stored. use closes the cursor either way.
                val column = cursor.getColumnIndex(proj[0])
                val path = if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
                if (path != null) {
                    // position must be a valid index into albums; if adapter or albums is null,
                    // the key is null.
                    val key = adapter?.albums?.get(position)?.title
                    val file = File(path)
                    // The path is saved below even when the file is missing; only the 100 by 100
                    // preview depends on the file existing.
                    if (file.exists()) {
                        val myBitmap = BitmapLoader.decodeFile(path, 100, 100)
                        artworkView!!.setImageBitmap(myBitmap)
                    }
                    preferences!!.edit().putString(key, path).apply()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        fragmentContext = context
        // Binding to viewLifecycleOwner stops album updates when this view is destroyed, not when
        // the fragment is.
        viewModel.albumsLiveData.observe(viewLifecycleOwner, InterfacePreferenceListener(this, 1))
        preferences = PreferenceManager.getDefaultSharedPreferences(fragmentContext)

        contextMenu = ContextMenu(fragmentContext)

        // Portrait gives two columns; any other orientation gives three.
        layoutManager = if(requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            GridLayoutManager(fragmentContext, 2, GridLayoutManager.VERTICAL, false)
        } else {
            GridLayoutManager(fragmentContext, 3, GridLayoutManager.VERTICAL, false)
        }
        val eventListener = EventListener(this)
        val contextMenuListener = ContextMenuListener(this)
        adapter = AlbumListAdapter(eventListener, contextMenuListener)
        recyclerView = view.findViewById<View>(R.id.album_list) as FastScrollRecyclerView
        recyclerView!!.layoutManager = layoutManager

        if(arguments != null) {
            requireArguments().run {
                // Round down to the first column of the row
                var pos = getInt("position")
                // For example, a saved position of 5 becomes 4, while 4 stays 4.
                if(pos % 2 != 0) {
                    pos--
                }
                // The scroll is requested before the adapter is attached, so it applies on the
                // grid's next layout.
                layoutManager?.scrollToPosition(pos)
            }
        }

        recyclerView!!.adapter = adapter

        // The numeric ids, not the labels, are what tell the actions apart once a menu item is
        // chosen.
        val playItem = ContextMenuItem(1, "Play", resources.getDrawable(R.drawable.ic_play_arrow_white_36dp, null))
        val shuffleItem = ContextMenuItem(6, "Shuffle", resources.getDrawable(R.drawable.ic_shuffle_white_36dp, null))
        val changeArtworkItem = ContextMenuItem(14, "Change Artwork", resources.getDrawable(R.drawable.ic_account_box_white_36dp, null))

        val addToQueueItem = ContextMenuItem(2, "Add To Queue", resources.getDrawable(R.drawable.ic_queue_white_36dp, null))
        val addToPlaylistItem = ContextMenuItem(3, "Add to Playlist", resources.getDrawable(R.drawable.ic_playlist_add_white_36dp, null))
        val shareItem = ContextMenuItem(7, "Share", resources.getDrawable(R.drawable.ic_share_white_36dp, null))

        // The items are added in a different order from their ids: play, queue, artwork, shuffle,
        // share, then playlist.
        contextMenu = ContextMenu(context).apply {
            add(playItem)
            add(addToQueueItem)
            add(changeArtworkItem)
            add(shuffleItem)
            add(shareItem)
            add(addToPlaylistItem)

            listener = ContextMenuItemListener(this@AlbumsFragment)
        }

        return view
    }

    /**
     * Does nothing for a negative position or a null or empty album list; otherwise it passes the
     * position to the detail page in a bundle. The host activity must be a NewHomeActivity, or the
     * cast throws ClassCastException.
     */
    fun performClick(position: Int) {
        if (position >= 0 && !adapter?.albums.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putInt("position", position)
            (activity as NewHomeActivity).replacePagerItem(PageType.ALBUMS,
                PageItem(PageType.ALBUM_DETAIL, bundle))
        }
    }

    companion object
}

/*
 * Shows the songs of one genre. onCreateView reads the position and genre id from the arguments,
 * loads the genre's songs through MediaStoreSync into songs, and shows them in a RecyclerView
 * through SongAdapter, whose click and long-click listeners receive this fragment. The header's
 * artist, album title, song count and album art all come from the first song. addQuickSelect
 * builds the menu served by GenreMenuListener. backpressed asks the host NewHomeActivity to swap
 * this page back to the genre list at the saved position.
 */
package com.callaza.horizon.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.HomeViewModel
import com.callaza.horizon.ui.home.NewHomeActivity
import com.callaza.horizon.views.CustomTextView

import utils.BitmapLoader
import menu.ContextMenu
import menu.ContextMenuItem
import media.MediaStoreSync
import handlers.GenreMenuListener
import adapters.SongAdapter
import model.PageItem
import com.callaza.horizon.models.Song
import pages.PageType
import listeners.SongClickListener
import listeners.SongLongClickListener

import java.util.ArrayList

class GenreDetailFragment : Fragment() {
    val viewModel: HomeViewModel by activityViewModels()
    /**
     * The adapter shares this list, so it is refilled in place and never reassigned.
     */
    var songs: MutableList<Song> = ArrayList()
    private lateinit var songList: RecyclerView
    var quickSelectMenu: ContextMenu? = null
    /** The row the menu was opened for. */
    var selectedPosition: Int = 0
    /**
     * Passed back in backpressed so the genre page can return to the same place.
     */
    private var position: Int = DEFAULT_VALUE
    private var genreId: Int = DEFAULT_VALUE
    private var albumArt: ImageView? = null
    private var artistView: CustomTextView? = null
    private var albumTitleView: CustomTextView? = null
    private var songCountView: CustomTextView? = null

    fun addQuickSelect() {
        val addToPlaylist = ContextMenuItem(
            3,
            "Add to Playlist",
            resources.getDrawable(R.drawable.ic_playlist_add_white_36dp)
        )
        val share = ContextMenuItem(
            7,
            "Share",
            resources.getDrawable(R.drawable.ic_share_white_36dp)
        )
        val addToQueue = ContextMenuItem(
            2,
            "Add To Queue",
            resources.getDrawable(R.drawable.ic_queue_white_36dp)
        )
        // Each call builds a new menu, replacing any previous one along with its items and
        // listener.
        this.quickSelectMenu = ContextMenu(context)
        this.quickSelectMenu!!.add(addToQueue)
        this.quickSelectMenu!!.add(addToPlaylist)
        this.quickSelectMenu!!.add(share)
        this.quickSelectMenu!!.listener = GenreMenuListener(this, 1)
    }

    /**
     * The host must be a NewHomeActivity; otherwise the cast below throws ClassCastException.
     */
    fun backpressed() {
        val bundle = Bundle()
        bundle.putInt("position", this.position)
        val request = PageItem(PageType.GENRE, bundle)
        (activity as NewHomeActivity).replacePagerItem(PageType.GENRE_DETAIL, request)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val insidedetail = inflater.inflate(R.layout.detail_activity, container, false)
        // The elvis covers missing arguments. A missing key already yields 0 from getInt.
        this.position = arguments?.getInt("position") ?: DEFAULT_VALUE
        this.genreId = arguments?.getInt("id") ?: DEFAULT_VALUE
        // The list is refilled, and the adapter below is given the same list.
        this.songs.clear()
        // The songs field lives on the fragment and outlives the view, so without the clear above
        // each recreated view would append the genre's songs again.
        this.songs.addAll(
            MediaStoreSync
                .getInstance()
                .getGenreSongs(context, Integer.valueOf(this.genreId))
        )
        this.songList = insidedetail.findViewById(R.id.detail_activity_list)
        this.albumArt = insidedetail.findViewById(R.id.detail_activity_album_image) as ImageView
        this.artistView = insidedetail.findViewById(R.id.detail_activity_album_artist) as CustomTextView
        this.albumTitleView = insidedetail.findViewById(R.id.detail_activity_album_title) as CustomTextView
        this.songCountView = insidedetail.findViewById(R.id.detail_activity_num_of_songs) as CustomTextView
        val songClickListener = SongClickListener(this)
        val songLongClickListener = SongLongClickListener(this)
        this.songList.adapter = SongAdapter(songs, songClickListener, songLongClickListener)
        this.songList.layoutManager = LinearLayoutManager(requireContext())
        this.addQuickSelect()
        // An empty genre leaves the header views as they were inflated and skips the album art
        // load.
        if (songs.size != 0) {
            val song = songs[0]
            val title = song.title
            val artist = song.artist
            val albumTitle = song.album
            val albumArt = song.albumArt
            if (this.artistView != null) {
                this.artistView?.text = artist
            }
            if (this.albumTitleView != null) {
                this.albumTitleView!!.text = albumTitle
            }
            if (this.songs.size > 0) {
                val songCount = this.songs.size
                // One song gives "1 Song", and four give "4 Songs".
                val songCountText = if (songCount == 1) "$songCount Song" else "$songCount Songs"
                if (this.songCountView != null) {
                    this.songCountView!!.text = songCountText
                }
            }
            // The header art is loaded using the first song's album title and album art value.
            BitmapLoader.loadAlbumArt(
                this.requireActivity(),
                this.albumArt,
                albumTitle,
                albumArt
            )
        }
        return insidedetail
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}

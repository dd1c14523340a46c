/*
 * Shows one playlist's songs in a single-column list. The user can reorder them by dragging,
 * remove them by swiping, and add more through a picker result. onCreateView picks the song source
 * by the playlist's title: a MediaStore query for the newest additions, a MediaStore query built
 * from year, album and artist arguments, or the playlist's stored ids matched against the view
 * model's full song list. An ItemTouchHelper callback edits the adapter's list in place. When each
 * drag or swipe ends, it writes the new id order back to the playlist held by the activity-scoped
 * view model.
 */
package com.callaza.horizon

import adapters.SongListAdapter
import ads.InterstitialLoadCallback
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.callaza.horizon.base.BaseFragment
import com.callaza.horizon.interfaces.ItemTouchHelperViewHolder
import com.callaza.horizon.interfaces.OnStartDragListener
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.SelectSongFragment
import com.callaza.horizon.ui.home.HomeViewModel
import com.callaza.horizon.views.CustomTextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import menu.ContextMenu
import menu.ContextMenuItem
import helpers.AddSongsClickListener
import helpers.QuickActionListener
import helpers.SaveClickListener
import helpers.SongClickListener
import helpers.SongMenuListener
import kotlin.jvm.internal.Ref
import media.MediaStoreSync
import repository.PlaylistRepository
import utils.sanitizeForQuery
import utils.songsFromCursor
import java.util.Collections
import java.util.HashSet

/**
 * Implements OnStartDragListener so that a row can start a drag through onStartDrag. Every field
 * it touches there is set up in onCreateView, so that method must run first.
 */
class PlaylistDetailFragment : BaseFragment(), OnStartDragListener {
    /**
     * Assigned in onCreateView and toggled both there and after swipes and picker results. It is
     * visible only when the list has no songs.
     */
    lateinit var noSongsErrorView: LinearLayout
    private var songsRecyclerView: RecyclerView? = null
    /**
     * One span, vertical, so the staggered grid acts as a plain vertical list.
     */
    private lateinit var layoutManager: StaggeredGridLayoutManager
    var songListAdapter: SongListAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Scoped to the activity, so the playlist, full song list and pending-ad state are shared with
     * the screen that opened this fragment.
     */
    val viewModel: HomeViewModel by activityViewModels()
    private var playlistTitleView: CustomTextView? = null
    /**
     * Copied from the view model's playlist. Its exact text selects which song source onCreateView
     * uses.
     */
    private var playlistName: String? = null
    var quickActionsMenu: ContextMenu? = null
    /** The row whose menu was opened. */
    var selectedPosition = 0
    /**
     * Emptied and refilled on each onCreateView, then handed to the adapter as its song list.
     */
    private var songs: MutableList<Song> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated with the context's inflater rather than the one passed in, and is
        // not attached to the container.
        val rootView: View =
            LayoutInflater.from(context).inflate(R.layout.playlist_detail, container, false)
        val saveButton: ImageView = rootView.findViewById(R.id.playlistSave)
        noSongsErrorView = rootView.findViewById(R.id.no_songs_error)
        layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Ad work is only considered when the view model holds a pending ad.
        if (viewModel.pendingAd != null) {
            val activity = requireActivity()
            // Interstitials are only loaded outside the pro flavor
            if ("pro" != "pro") {
                val interstitialAdRef = Ref.ObjectRef<InterstitialAd>()
                val adRequest = AdRequest.Builder().build()
                InterstitialAd.load(
                    activity,
                    activity.resources.getString(R.string.interstitial),
                    adRequest,
                    InterstitialLoadCallback(interstitialAdRef, activity)
                )
            }
        }

        playlistTitleView = rootView.findViewById(R.id.playlist_detail_title)
        val addSongsButton: ImageView = rootView.findViewById(R.id.playlist_add_songs)
        // The save button starts hidden and is shown only for the smart playlist branch. The add
        // button starts visible and is hidden for both query-built playlists.
        saveButton.visibility = View.INVISIBLE
        addSongsButton.visibility = View.VISIBLE
        playlistName = viewModel.playlist?.name
        playlistTitleView!!.text = playlistName
        // Its excludedFolders and minDuration are what the two MediaStore branches below use to
        // narrow their queries.
        val mediaStoreSync = MediaStoreSync.getInstance()
        val songClickListener = SongClickListener(this)
        val songMenuListener = SongMenuListener(this)
        saveButton.setOnClickListener(SaveClickListener(this))


        // Reordering and removal only change the adapter's list. Persistence happens in clearView,
        // which ItemTouchHelper calls after each drag or swipe interaction finishes.
        val itemTouchHelperCB: ItemTouchHelper.Callback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder
            ): Int {
                // Drag vertically to reorder, swipe sideways to remove
                return makeMovementFlags(ItemTouchHelper.DOWN or ItemTouchHelper.UP,


                    ItemTouchHelper.START or ItemTouchHelper.END)
            }

            // Moves the dragged song one adjacent swap at a time, so items in between shift by
            // one. Moving from 1 to 4 swaps (1,2), (2,3), (3,4). Moving from 4 to 1 swaps (4,3),
            // (3,2), (2,1).
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                target: ViewHolder
            ): Boolean {
                val adapter: SongListAdapter = songListAdapter!!
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition
                if (fromPosition < toPosition) {
                    for (i in fromPosition until toPosition) {
                        Collections.swap(adapter.songList, i, i + 1)
                    }
                } else {
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(adapter.songList, i, i - 1)
                    }
                }
                adapter.notifyItemMoved(fromPosition, toPosition)
                return true
            }

            // Removes the swiped row from the adapter's list. It then rebinds every row from that
            // index to the end so their shown positions stay current. For example, removing index
            // 2 leaves 5 items and refreshes indices 2 through 4, which is a count of 3.
            override fun onSwiped(
                viewHolder: ViewHolder,
                direction: Int
            ) {
                val adapter = songListAdapter
                if (adapter != null) {
                    val index = viewHolder.adapterPosition
                    adapter.songList.removeAt(index)
                    adapter.notifyItemRemoved(index)
                    val size: Int = adapter.songList.size
                    adapter.notifyItemRangeChanged(index, size - index)
                }
                // Decides the empty view from the fragment's songs list, not from the adapter's
                // list.
                if (songs.size == 0) {
                    noSongsErrorView.visibility = View.VISIBLE
                } else {
                    noSongsErrorView.visibility = View.INVISIBLE
                }
            }

            // An actionState of 0 is ItemTouchHelper's idle state. Any drag or swipe start tells a
            // holder that supports it to show its selected look.
            override fun onSelectedChanged(
                viewHolder: ViewHolder?,
                actionState: Int
            ) {
                if (actionState != 0) {
                    if (viewHolder is ItemTouchHelperViewHolder) {
                        viewHolder.onItemSelected()

                    }
                }
            }

            // Restores the row's normal look, then rebuilds the playlist's song ids from the
            // adapter's current order. It replaces the stored ids with them and saves the
            // playlist. After a drag from 0 to 2 over songs with ids [7, 9, 3], the saved ids
            // become [9, 3, 7].
            override fun clearView(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder
            ) {
                if (viewHolder is ItemTouchHelperViewHolder) {
                    viewHolder.onItemClear()
                }
                val adapter = songListAdapter!!
                val songs: Iterable<Song> = adapter.songList
                val ids: MutableList<Long> = ArrayList()
                for (song in songs) {
                    ids.add(song.id)
                }
                viewModel.playlist?.songIds?.clear()
                viewModel.playlist?.songIds?.addAll(ids)
                viewModel.savePlaylist(viewModel.playlist)
                super.clearView(recyclerView, viewHolder)
            }

        }



        // The list is kept with the fragment, so a view made anew fills it from empty.
        songs.clear()
        // Checks the title against "Recently Added" first, then "Smart Playlist". Any other title
        // loads songs from the playlist's stored ids.
        if ("Recently Added" == playlistName) {
            addSongsButton.visibility = View.INVISIBLE
            context?.let {
                // Reloads the excluded folder set from default preferences each time. A missing
                // entry gives an empty set.
                mediaStoreSync.excludedFolders =
                    PreferenceManager.getDefaultSharedPreferences(it)
                        .getStringSet("com.callaza.EXCLUDED_FOLDERS_KEY", HashSet())
                val baseCond = StringBuilder()
                for (excludedPath in mediaStoreSync.excludedFolders!!) {

                    // Each excluded folder adds one clause, so two folders add two " and data NOT
                    // LIKE '%…%'" conditions.
                    baseCond.append(" and ").append(MediaStore.Audio.Media.DATA)
                        .append(" NOT LIKE ").append("'%" + sanitizeForQuery(excludedPath) + "%'")
                }
                // The base selection keeps only music entries longer than the sync's minimum
                // duration for this context.
                var str = (MediaStore.Audio.Media.IS_MUSIC + " != 0"
                        ) + " and " + MediaStore.Audio.Media.DURATION + " > " + mediaStoreSync.minDuration(
                    it
                )
                if (mediaStoreSync.excludedFolders!!.size > 0) {
                    str += baseCond
                }
                val projection = arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID
                )
                // Sorted by DATE_ADDED descending, so the newest songs come first.
                val songsOrderedByAddTime: Collection<Song> = songsFromCursor(
                    it.contentResolver?.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        str,
                        null,
                        MediaStore.Audio.Media.DATE_ADDED + " COLLATE NOCASE DESC"
                    )
                )
                songs.addAll(songsOrderedByAddTime)
            }
        } else if ("Smart Playlist" == playlistName) {
            saveButton.visibility = View.VISIBLE
            addSongsButton.visibility = View.INVISIBLE
            // Missing arguments become empty strings, which the checks below treat as no bound.
            val yearFrom: String = arguments?.getString(SMART_PLAYLIST_FROM_YEAR) ?: ""
            val yearTo: String = arguments?.getString(SMART_PLAYLIST_TO_YEAR) ?: ""
            val albums: Array<String>? = arguments?.getStringArray(SMART_PLAYLIST_ALBUMS_KEY)
            val artists: Array<String>? = arguments?.getStringArray(SMART_PLAYLIST_ARTISTS_KEY)


            context?.let {
                // With no year, album or artist filter, no query runs, songs stays empty and the
                // empty view is shown.
                if (yearFrom.isNotEmpty() || yearTo.isNotEmpty() || !albums.isNullOrEmpty() || !artists.isNullOrEmpty()) {
                    mediaStoreSync.excludedFolders =
                        PreferenceManager.getDefaultSharedPreferences(it)
                            .getStringSet("com.callaza.EXCLUDED_FOLDERS_KEY", HashSet())
                    val baseCond = StringBuilder()
                    for (excludedPath in mediaStoreSync.excludedFolders!!) {

                        baseCond.append(" and ").append(MediaStore.Audio.Media.DATA)
                            .append(" NOT LIKE ").append("'%"+ sanitizeForQuery(excludedPath) +"%'")
                    }
                    var str = (MediaStore.Audio.Media.IS_MUSIC + " != 0"
                            ) + " and " + MediaStore.Audio.Media.DURATION + " > " + mediaStoreSync.minDuration(
                        it
                    )
                    // Both year bounds are strict. With yearFrom "1990" and yearTo "2000", the
                    // query appends " and year>1990 and year<2000", which leaves out the years
                    // 1990 and 2000 themselves.
                    if (yearFrom.isNotEmpty()) {
                        str = "$str and year>$yearFrom"
                    }
                    if (yearTo.isNotEmpty()) {
                        str = "$str and year<$yearTo"
                    }
                    if (mediaStoreSync.excludedFolders!!.size > 0) {
                        str += baseCond
                    }
                    albums?.let {
                        if (albums!!.isNotEmpty()) {
                            // Albums are joined with "or" inside one parenthesised group, after
                            // trimming and doubling single quotes. For ["Blue", "It's"], this
                            // gives " and (album LIKE '%Blue%' or album LIKE '%It''s%')".
                            val albumCond = StringBuilder(" and (")
                            for ((index, album) in albums!!.withIndex()) {
                                albumCond.append(MediaStore.Audio.Media.ALBUM).append(" LIKE ")
                                    .append("'%" + album.trim { it <= ' ' }.replace("'", "''") + "%'")
                                if (index != albums!!.size - 1) {
                                    albumCond.append(" or ")
                                }
                            }
                            albumCond.append(")")
                            str += albumCond
                        }
                    }
                    artists?.let {
                        if (artists!!.isNotEmpty()) {
                            // Built the same way as the album group. It is joined with "and", so a
                            // song must match at least one listed album and at least one listed
                            // artist when both lists are given.
                            val artistCond = StringBuilder(" and (")
                            for ((index, artist) in artists!!.withIndex()) {
                                artistCond.append(MediaStore.Audio.Media.ARTIST).append(" LIKE ")
                                    .append("'%" + artist.trim { it <= ' ' }.replace("'", "''") + "%'")
                                if (index != artists!!.size - 1) {
                                    artistCond.append(" or ")
                                }
                            }
                            artistCond.append(")")
                            str += artistCond
                        }
                    }
                    val selection = str
                    val projection = arrayOf(
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID
                    )
                    // No sort order is passed, so results arrive in the provider's default order.
                    songs.addAll(
                        songsFromCursor(
                            it.contentResolver?.query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                selection,
                                null,
                                null
                            )
                        )
                    )
                }
            }
        } else {
            val songIds: List<Long>? = viewModel.playlist?.songIds
            // A null or empty id list leaves songs empty, so the empty view shows. The songs keep
            // the stored playlist order, and a repeated id still yields its song once.
            if (songIds != null && !songIds.isEmpty()) {
                songs.clear()
                songs.addAll(viewModel.allSongs.filter { song: Song ->
                    songIds.contains(song.id)
                }.sortedBy { songIds.indexOf(it.id) })
            }
        }
        // Sets the empty view once for whichever branch filled songs.
        if (songs.size == 0) {
            noSongsErrorView.visibility = View.VISIBLE
        } else {
            noSongsErrorView.visibility = View.INVISIBLE
        }
        songsRecyclerView = rootView.findViewById(R.id.playlist_songs_list)
        songsRecyclerView!!.layoutManager = layoutManager
        // The adapter receives the fragment's songs list. Its click and menu listeners both get
        // this fragment.
        songListAdapter = SongListAdapter(songs, this)
        songListAdapter!!.setClickListener(songClickListener)
        songsRecyclerView!!.adapter = songListAdapter
        // Attaching the helper here makes the callback above handle drag and swipe on this list.
        itemTouchHelper = ItemTouchHelper(itemTouchHelperCB)
        itemTouchHelper!!.attachToRecyclerView(songsRecyclerView)
        // Builds the quick-action menu before the menu listener is set on the adapter.
        addQuickActions()
        songListAdapter!!.setMenuListener(songMenuListener)
        addSongsButton.setOnClickListener(AddSongsClickListener(this))
        return rootView
    }

    /**
     * Creates a new context menu with three items added in this order: Add To Queue, Share,
     * Delete. Each item has its own numeric id. The menu reports choices to a QuickActionListener
     * holding this fragment.
     */
    fun addQuickActions() {
        val del: ContextMenuItem = ContextMenuItem(
            4,
            "Delete",
            resources.getDrawable(R.drawable.ic_delete_white_36dp)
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
        quickActionsMenu = ContextMenu(context)
        quickActionsMenu!!.add(addToQueue)
        quickActionsMenu!!.add(share)
        quickActionsMenu!!.add(del)
        quickActionsMenu!!.setListener(QuickActionListener(this@PlaylistDetailFragment))
    }

    /**
     * Starts a drag for the given row. itemTouchHelper is non-null only after onCreateView has
     * run.
     */
    override fun onStartDrag(viewHolder: ViewHolder) {
        itemTouchHelper!!.startDrag(viewHolder)
    }

    /**
     * Acts only on REQUEST_CODE combined with this class's own RESULT_OK value, 502. The picked
     * songs are read as an ArrayList of Song. Their ids are stored in the repository and mirrored
     * into the view model's playlist. The playlists LiveData is then reloaded from the repository.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            val songs = intent!!.getSerializableExtra(SelectSongFragment.SONG_IDS_KEY) as ArrayList<Song>
            PlaylistRepository.getInstance(
                requireContext()
            ).updateSongs(
                viewModel.playlist?.id,
                songs.map { it.id })
            viewModel.playlist?.songIds?.clear()
            viewModel.playlist?.songIds?.addAll(songs.map { it.id })
            viewModel.playlists.value = PlaylistRepository.getInstance(requireContext()).getPlaylists()
            // The lines below refill the one list the adapter and the swipe check share.
            if (songs.size > 0) {
                noSongsErrorView.visibility = View.INVISIBLE
            } else {
                noSongsErrorView.visibility = View.VISIBLE
            }
            if (songListAdapter !=null) {
                // The adapter's list is cleared and refilled in place rather than replaced, and
                // then the whole list is redrawn.
                songListAdapter!!.songList.clear()
                songListAdapter!!.songList.addAll(songs)

                songListAdapter!!.notifyDataSetChanged()
            }
        }
        // The superclass is called for every result, including ones handled above.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * The four key constants name the smart-playlist arguments read in onCreateView. REQUEST_CODE
     * and RESULT_OK are the values onActivityResult matches.
     */
    companion object {
        const val SMART_PLAYLIST_ALBUMS_KEY = "SMART_PLAYLIST_ALBUMS_KEY"
        const val SMART_PLAYLIST_TO_YEAR = "SMART_PLAYLIST_TO_YEAR_KEY"
        const val SMART_PLAYLIST_ARTISTS_KEY = "SMART_PLAYLIST_ARTISTS_KEY"
        const val SMART_PLAYLIST_FROM_YEAR = "SMART_PLAYLIST_FROM_YEAR_KEY"
        const val REQUEST_CODE = 501
        const val RESULT_OK = 502
        const val RESULT_PLAY_SONG = 503
    }
}

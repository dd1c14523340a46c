/*
 * Shows the device's songs in a fast-scroll list backed by AllSongsAdapter, with a RayMenu for
 * search, shuffle, multiselect, sort and settings, a search box that filters the adapter, and a
 * multiselect option bar whose buttons all go to onClick. onCreateView wires everything in order:
 * it sets mContext, initialises PlaylistRepository, observes the activity-scoped HomeViewModel
 * song list, builds the ray menu, then creates the adapter and the quick-select menu. Listener
 * objects are built with this fragment, and the nullable view fields are only set once
 * onCreateView has run. Every multiselect click ends by clearing the selection, fading the option
 * bar out and fading the ray menu back in.
 */
package com.callaza.horizon.ui.allsongs

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager

import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.HomeViewModel
import com.callaza.horizon.views.CustomTextView
import com.capricorn.RayMenu
import com.google.android.material.snackbar.Snackbar
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

import app.allsongs.listeners.DialogPositiveListener
import app.allsongs.listeners.MultiselectClickListener
import app.allsongs.listeners.PlaylistSelectListener
import app.allsongs.listeners.SearchCloseClickListener
import base.OpenSettingsClickListener
import app.allsongs.listeners.ShuffleClickListener
import app.allsongs.listeners.SortClickListener

import app.listeners.AboutClickListener
import app.listeners.QuickSelectListener
import app.listeners.ScanningObserver

import adapters.AllSongsAdapter
import com.callaza.horizon.Utility.fadeInAnimation
import com.callaza.horizon.Utility.fadeOutAnimation
import media.MediaStoreSync
import common.SearchClickListener
import common.SongsUpdateListener
import repository.PlaylistRepository
import dialogs.DialogUtils
import menu.ContextMenu
import menu.ContextMenuItem
import com.callaza.horizon.models.Playlist
import com.callaza.horizon.models.Song

class AllSongsFragment : Fragment(), View.OnClickListener {
    @JvmField
    var songAdapter: AllSongsAdapter? = null
    /**
     * Rebuilt by each call to addQuickSelect; its item ids are 2, 3, 4, 7, 8, 9 and 10.
     */
    var quickSelectMenu: ContextMenu? = null
    var rayMenu: RayMenu? = null
    var currentMode = 0
    var searchBoxHolder: LinearLayout? = null
    private lateinit var mSongManager: MediaStoreSync
    var searchBox: EditText? = null
    var multiselectOptionHolder: LinearLayout? = null
    var lastIndex = INITIAL_POSITION
    /**
     * activityViewModels scopes this to the hosting activity, so other fragments of that activity
     * see the same song and playlist data.
     */
    val viewModel: HomeViewModel by activityViewModels()

    /**
     * Assigned first in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    /**
     * Below API 23 (M), permissions are granted at install time, so this returns true; from M on
     * it needs both read and write storage granted, and either one missing gives false.
     */
    fun hasStoragePermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (requireContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && requireContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Builds a fresh quick-select ContextMenu, replacing any earlier one, with seven items whose
     * integer ids come with the item and whose selections all go to QuickSelectListener. Drawables
     * are loaded with a null theme.
     */
    fun addQuickSelect() {
        //  Add to queue
        val addToQueueItem: ContextMenuItem = ContextMenuItem(
            2,
            "Add To Queue",
            resources.getDrawable(R.drawable.ic_queue_white_36dp, null)
        )
        //  Add To playlist
        val addToPlaylistItem: ContextMenuItem = ContextMenuItem(
            3,
            "Add to Playlist",
            resources.getDrawable(R.drawable.ic_playlist_add_white_36dp, null)
        )
        //  Delete
        val deleteItem: ContextMenuItem = ContextMenuItem(
            4,
            "Delete",
            resources.getDrawable(R.drawable.ic_delete_white_36dp, null)
        )
        //Share
        val shareItem: ContextMenuItem = ContextMenuItem(
            7,
            "Share",
            resources.getDrawable(R.drawable.ic_share_white_36dp, null)
        )
        //Edit Tags
        val editTagsItem: ContextMenuItem = ContextMenuItem(
                8,
                "Edit Tags",
                resources.getDrawable(R.drawable.ic_edit_white_36dp, null)
        )
        //SongCutter
        val songCutterItem: ContextMenuItem = ContextMenuItem(
                9,
                "Song Cutter",
                resources.getDrawable(R.drawable.ic_content_cut_white_36dp, null)
        )
        // setRingtone
        val setRingtoneItem: ContextMenuItem = ContextMenuItem(
                10,
                "Set Ringtone",
                resources.getDrawable(R.drawable.ic_ring_volume_white_36dp, null)
        )

        // Items are added in this order, so Edit Tags comes before Share even though Share is
        // declared first above.
        quickSelectMenu = ContextMenu(context)
        quickSelectMenu!!.add(addToQueueItem)
        quickSelectMenu!!.add(addToPlaylistItem)
        quickSelectMenu!!.add(deleteItem)
        quickSelectMenu!!.add(editTagsItem)
        quickSelectMenu!!.add(shareItem)
        quickSelectMenu!!.add(songCutterItem)
        quickSelectMenu!!.add(setRingtoneItem)


        quickSelectMenu!!.setListener(QuickSelectListener(this))

    }


     /**
      * Prepares a fade-in for the ray menu that is delayed by 400 ms through startOffset, and
      * makes the menu VISIBLE only when that animation ends.
      */
     fun fadeInMenu() {
        val fadeIn = fadeInAnimation()
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                rayMenu!!.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        fadeIn.startOffset = 400
        // clearAnimation cancels any animation still attached to the menu, so an earlier animation
        // cannot end after this one and undo its result.
        rayMenu!!.clearAnimation()
        rayMenu!!.animation = fadeIn

        rayMenu!!.switchState()
    }

    /**
     * Reads the DATA column of the first row that the resolver returns for the URI. A null uri
     * throws at uri!!, and a cursor without that column makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    fun getPath(uri: Uri?): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // This returns null when the resolver gives no cursor or the cursor no row, e.g. for a song
        // gone from the media store.
        val cursor: Cursor = requireActivity().contentResolver.query(uri!!, projection, null, null, null) ?: return null
        val columnIndex: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        val path: String? = if (cursor.moveToFirst()) cursor.getString(columnIndex) else null
        cursor.close()
        return path
    }




    /**
     * Creates one ImageView per ray-menu action, giving each a content description for
     * accessibility. It needs mContext and rayMenu, so onCreateView calls it only after both are
     * set.
     */
    fun initialiseRayMenu() {
        val search = ImageView(mContext)
        search.contentDescription = getString(R.string.search_description)
        val sort = ImageView(mContext)
        sort.contentDescription = getString(R.string.sort_description)
        val multiselect = ImageView(mContext)
        multiselect.contentDescription = getString(R.string.multiselect_description)
        val shuffle = ImageView(mContext)
        shuffle.contentDescription = getString(R.string.shuffle_description)
        val settings = ImageView(mContext)
        settings.contentDescription = getString(R.string.settings_description)


        with(search) {
            setImageResource(R.drawable.round_search)
        }
        with(multiselect) {
            setImageResource(R.drawable.round_multi_select)
        }

        with(sort) {
            setImageResource(R.drawable.round_sort)
        }

        with(shuffle) {
            setImageResource(R.drawable.round_shuffle)
        }
        with(settings) {
            setImageResource(R.drawable.round_settings)
        }


        // The menu order comes from the addItem calls: search, shuffle, multiselect, sort,
        // settings. This differs from the order in which the views are created above.
        with(rayMenu!!) {
            addItem(search, SearchClickListener(this@AllSongsFragment, 1))
            addItem(shuffle, ShuffleClickListener(this@AllSongsFragment))
            addItem(multiselect, MultiselectClickListener(this@AllSongsFragment))
            addItem(sort, SortClickListener(this@AllSongsFragment))
            addItem(settings, OpenSettingsClickListener(requireActivity()))
        }
    }


    /**
     * Handles every button in the multiselect bar, including multiselect_back, which reaches the
     * empty else branch. Whatever the button or the selection size, the cleanup at the end always
     * runs.
     */
    override fun onClick(v: View) {
        val selectedItems = songAdapter?.selectedItems() ?: listOf()
        val allSongs = songAdapter?.songs
        // selectedItems holds adapter positions, so with songs [A, B, C] and selection [0, 2] the
        // result is [A, C], in list order rather than selection order. The cast succeeds because
        // filterIndexed in the Kotlin standard library returns an ArrayList.
        val arrayListSong: ArrayList<Song>? = allSongs?.filterIndexed { index, _ -> index in selectedItems } as ArrayList<Song>?
        if (selectedItems.isNotEmpty()) {
            when (v.id) {
                R.id.multiselect_play -> {
                    viewModel.playSongs(arrayListSong, 0)
                }

                R.id.multiselect_add_to_playlist -> {
                    showPlaylists(arrayListSong)
                }
                // Each song id is appended to the external audio content URI, so the chooser
                // receives one content URI per song rather than file paths.
                R.id.multiselect_share -> if (arrayListSong != null) {
                    val share = Intent()
                    share.action = Intent.ACTION_SEND_MULTIPLE
                    share.type = "audio/*"
                    val uris = ArrayList<Uri>()
                    for (s in arrayListSong) {
                        var uri: Uri? = null
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, s.id)
                        uris.add(uri)
                    }
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    startActivity(Intent.createChooser(share, "Share Sound Files"))
                }
                // Both adapter lists are pruned only if deleteSongs returns normally. Any
                // exception shows the snackbar and leaves the list as it was; removeAll matches
                // songs by equals.
                R.id.multiselect_delete -> {
                    try {
                        mSongManager.deleteSongs(context, arrayListSong)
                        if (arrayListSong != null) songAdapter?.let {
                            it.songs.removeAll(arrayListSong)
                            it.unfilteredSongs?.removeAll(arrayListSong)
                            it.notifyDataSetChanged()
                        }
                    } catch (exception: Exception) {
                        Snackbar.make(requireView(), R.string.could_not_delete, Snackbar.LENGTH_SHORT).show()
                    }
                }
                else -> {

                }
            }
        }
        stopMultiselect()
        fadeInMenu()
        rayMenu!!.switchState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.all_songs_fragment, container, false)
        // mContext must be set before initialiseRayMenu and AllSongsAdapter use it below.
        mContext = requireContext()
        PlaylistRepository.initialize(requireContext())
        mSongManager = MediaStoreSync.getInstance()
        // The observer is tied to viewLifecycleOwner, so it stops receiving song lists once this
        // view is destroyed, even while the fragment itself lives on.
        viewModel.songList.observe(viewLifecycleOwner, ScanningObserver(this, 2))
        val allSongs = view.findViewById<FastScrollRecyclerView>(R.id.all_songs_list)
        val layoutManager = LinearLayoutManager(mContext)
        val menuHolder = view.findViewById<FrameLayout>(R.id.menu_holder)
        menuHolder.visibility = View.VISIBLE
        searchBoxHolder = view.findViewById(R.id.search_box_holder)
        multiselectOptionHolder = view.findViewById<LinearLayout>(R.id.multiselect_option_holder)
        val multAddToPlaylist = multiselectOptionHolder!!.findViewById<ImageView>(R.id.multiselect_add_to_playlist)
        val multPlay = multiselectOptionHolder!!.findViewById<ImageView>(R.id.multiselect_play)
        val multi_back = multiselectOptionHolder!!.findViewById<ImageView>(R.id.multiselect_back)
        val multiSelectDelete = multiselectOptionHolder!!.findViewById<ImageView>(R.id.multiselect_delete)
        multPlay.setOnClickListener(this)
        multAddToPlaylist.setOnClickListener(this)
        multiSelectDelete.setOnClickListener(this)
        multi_back.setOnClickListener(this)
        val multiSelectShare = multiselectOptionHolder!!.findViewById<ImageView>(R.id.multiselect_share)
        multiSelectShare.setOnClickListener(this)
        rayMenu = view.findViewById<RayMenu>(R.id.ray_menu)
        view.findViewById<View>(R.id.transparent_line).visibility = View.VISIBLE

        val searchBoxBack = view.findViewById<ImageView>(R.id.back_from_search)
        searchBoxBack.setOnClickListener(SearchCloseClickListener(this))
        searchBox = view.findViewById<EditText>(R.id.search_box)
        searchBox!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // The text filters the adapter only while the search holder is VISIBLE, so changes
            // made while it is hidden leave the list untouched.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (searchBoxHolder != null) {
                    if (searchBoxHolder!!.visibility == View.VISIBLE) songAdapter?.filter?.filter(
                        s
                    )
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })


        allSongs.layoutManager = layoutManager
        initialiseRayMenu()
        songAdapter = AllSongsAdapter(mContext)
        songAdapter!!.clickListener = AboutClickListener(this)
        songAdapter!!.setListener(SongsUpdateListener(this))
        allSongs.adapter = songAdapter

        addQuickSelect()

        return view
    }

    /**
     * Only request code 1 is handled, and only the first grant result is checked. On a grant the
     * user is asked to set the ringtone again, since nothing here retries the earlier action.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "Please set the ringtone again", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(mContext, "Ringtone could not be set", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each time the fragment resumes, the ray menu is expanded if it is collapsed. Before
     * onCreateView, rayMenu is null and nothing happens.
     */
    override fun onResume() {
        super.onResume()
        if (rayMenu != null) {
            if (!rayMenu!!.isExpanded) {
                rayMenu!!.expand()
            }
        }
    }

    /**
     * Reads the playlists' current value once without observing it. If that value is null or
     * empty, no dialog is shown and nothing else happens.
     */
    fun showPlaylists(arrayListSong: List<Song>?) {
        val playlists: List<Playlist>? = viewModel.playlists.value
        if (!playlists.isNullOrEmpty()) {
            val builder: androidx.appcompat.app.AlertDialog.Builder =
                androidx.appcompat.app.AlertDialog.Builder(requireContext())
            val customTextView = CustomTextView(mContext)
            customTextView.textSize = 21f
            // Padding values are in raw pixels, so the title's offset varies with screen density.
            customTextView.setPadding(30, 20, 0, 0)
            customTextView.text = "Select Playlist"
            builder.setCustomTitle(customTextView)
            // The names array is filled in the same order as playlists, so the index that setItems
            // reports lines up with the matching Playlist passed to PlaylistSelectListener.
            val playlistNameArray = arrayOfNulls<String>(playlists.size)
            var i = 0
            for (playlist in playlists) {
                playlistNameArray[i] = playlist.name
                i++
            }
            builder.setNegativeButton(
                "cancel",
                DialogPositiveListener
            )
            builder.setItems(playlistNameArray, PlaylistSelectListener(playlistNameArray,
                    arrayListSong, this, playlists))
            DialogUtils.showWithBackground(builder.create(), R.drawable.grad5)
        }
    }

    /**
     * The selection is cleared at once, while the bar becomes INVISIBLE, keeping its layout space,
     * only when the fade-out ends. This throws if called before onCreateView sets songAdapter and
     * multiselectOptionHolder.
     */
    fun stopMultiselect() {
        val fadeOut: Animation = fadeOutAnimation()
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                multiselectOptionHolder!!.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        multiselectOptionHolder!!.clearAnimation()
        multiselectOptionHolder!!.animation = fadeOut
        songAdapter!!.deselectItems()
    }



    companion object {
        /**
         * Starting value of lastIndex.
         */
        const val INITIAL_POSITION = 0
    }

}

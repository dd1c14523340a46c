/*
 * Shows the MediaStore genres in a list and sends taps to the pager and long presses to a context
 * menu. loadGenres fills two parallel lists, ids and names, that share indexes. The adapter binds
 * names by row position, and genreSongs and openGenre look up the id at that same position. The
 * context menu is rebuilt on every view creation with play, queue, shuffle and share items and
 * handed to GenreMenuListener.
 */
package com.callaza.horizon.ui

import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.listeners.AboutClickListener
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.HomeViewModel
import com.callaza.horizon.ui.home.NewHomeActivity
import com.callaza.horizon.views.CustomTextView
import handlers.GenreMenuListener
import media.MediaStoreSync
import menu.ContextMenu
import menu.ContextMenuItem
import model.PageItem
import pages.PageType

/**
 * The genres page (pager page 0): the MediaStore genres by name. A tap puts the genre's detail page
 * in its place, handing it the row's "position" and the genre's "id"; a long press shows the genre
 * menu. A "position" argument (coming back from the detail) scrolls to that row.
 */
class GenreFragment : Fragment() {
    val viewModel: HomeViewModel by activityViewModels()
    /** The row the menu was opened for. */
    @JvmField
    var selectedPosition: Int = 0
    @JvmField
    var contextMenu: ContextMenu? = null
    /**
     * Kept in step with genreNames: index i of both lists describes the same genre, so both are
     * cleared and filled together.
     */
    private val genreIds: MutableList<Int> = ArrayList()
    private val genreNames: MutableList<String> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_main, container, false)
        // Runs before the adapter is set, so getItemCount sees the full list on the first layout.
        loadGenres()
        val layoutManager = LinearLayoutManager(requireContext())
        val genreList: RecyclerView = rootView.findViewById(R.id.album_list)
        genreList.layoutManager = layoutManager
        genreList.adapter = GenreAdapter(AboutClickListener(this))
        contextMenu = ContextMenu(context)
        contextMenu!!.add(ContextMenuItem(1, "Play", resources.getDrawable(R.drawable.ic_play_arrow_white_36dp)))
        contextMenu!!.add(ContextMenuItem(2, "Add To Queue", resources.getDrawable(R.drawable.ic_queue_white_36dp)))
        contextMenu!!.add(ContextMenuItem(6, "Shuffle", resources.getDrawable(R.drawable.ic_shuffle_white_36dp)))
        contextMenu!!.add(ContextMenuItem(7, "Share", resources.getDrawable(R.drawable.ic_share_white_36dp)))
        contextMenu!!.listener = GenreMenuListener(this, 0)
        val args = arguments
        if (args != null) {
            // getInt returns 0 when the bundle lacks the key, which scrolls to the top.
            layoutManager.scrollToPosition(args.getInt("position"))
        }
        return rootView
    }

    /**
     * COLLATE NOCASE orders names regardless of letter case. A null cursor leaves both lists
     * empty, and use closes the cursor after reading.
     */
    private fun loadGenres() {
        genreIds.clear()
        genreNames.clear()
        val cursor = requireContext().contentResolver.query(
            MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME),
            null,
            null,
            MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ASC"
        )
        cursor?.use {
            while (it.moveToNext()) {
                genreIds.add(it.getInt(0))
                genreNames.add(it.getString(1))
            }
        }
    }

    /** The songs of the genre at [position]. */
    fun genreSongs(position: Int): List<Song> =
        ArrayList(MediaStoreSync.getInstance().getGenreSongs(context, genreIds[position]))

    /** Puts the detail page of the genre at [position] in this page's place. */
    fun openGenre(position: Int) {
        val bundle = Bundle()
        bundle.putInt("position", position)
        // Throws IndexOutOfBoundsException if position is outside the list that loadGenres loaded.
        bundle.putInt("id", genreIds[position])
        (activity as NewHomeActivity).replacePagerItem(PageType.GENRE, PageItem(PageType.GENRE_DETAIL, bundle))
    }

    /**
     * As an inner class it reads the fragment's lists directly, so a reload through loadGenres is
     * seen on the next bind without copying.
     */
    private inner class GenreAdapter(private val selectListener: AboutClickListener) :
        RecyclerView.Adapter<GenreAdapter.GenreViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder =
            GenreViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.genre_row, parent, false))

        override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
            holder.name.text = genreNames[position]
        }

        /**
         * The row count follows genreNames, which always matches genreIds in size.
         */
        override fun getItemCount(): Int = genreNames.size

        inner class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, View.OnLongClickListener {
            val name: CustomTextView = itemView.findViewById(R.id.genre_name)

            init {
                itemView.setOnClickListener(this)
                itemView.setOnLongClickListener(this)
            }

            override fun onClick(v: View) {
                // layoutPosition is the row as currently laid out, which matches the index into
                // genreIds.
                openGenre(layoutPosition)
            }

            /**
             * Returning true consumes the long press, so no click follows it.
             */
            override fun onLongClick(v: View): Boolean {
                // Hands the row position to the listener created in onCreateView.
                selectListener.onLongClick(v, layoutPosition)
                return true
            }
        }
    }
}

/*
 * Keeps two lists: songs, which the recycler shows and indexes, and unfilteredSongs, which only
 * the filter reads. A search rebuilds songs in place from the matches in unfilteredSongs. Picked
 * rows are held as positions in a sorted set, which taps toggle only while multiselect is on;
 * every bind paints a row's background from that set. Long presses always reach the listener given
 * to setListener, while plain taps reach clickListener only outside multiselect.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callaza.horizon.interfaces.CustomOnClickListener
import com.callaza.horizon.interfaces.CustomOnLongClickListener
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import utils.BitmapLoader

/**
 * The all-songs list: shows [songs], filters them from the whole list [unfilteredSongs], labels the fast
 * scroller with each title's first letter, and in multiselect mode lets taps pick rows.
 */
class AllSongsAdapter(private val context: Context) :
    RecyclerView.Adapter<AllSongsAdapter.SongViewHolder>(), Filterable, FastScrollRecyclerView.SectionedAdapter {

    /** The rows shown: the whole list, or the songs that match the search. */
    @JvmField
    var songs: MutableList<Song> = ArrayList()

    /** The whole list, which the search filters. */
    var unfilteredSongs: MutableList<Song>? = null

    /**
     * While this is null, taps outside multiselect do nothing.
     */
    var clickListener: CustomOnClickListener? = null
    private var longClickListener: CustomOnLongClickListener? = null
    private var songFilter: SongFilter? = null
    private var multiSelect = false
    /**
     * Holds row positions, not songs: they name whatever rows of songs sit at those indexes, and
     * the sorted set never holds one position twice.
     */
    private val selected = sortedSetOf<Int>()

    fun setListener(listener: CustomOnLongClickListener) {
        longClickListener = listener
    }

    /** From now on a tap picks or unpicks a row instead of playing it. */
    fun initiateMultiSelect() {
        // Nothing is redrawn here, because no row is picked yet when the mode starts.
        multiSelect = true
    }

    /** The picked rows' positions in [songs], in list order. */
    fun selectedItems(): List<Int> = selected.toList()

    /** Unpicks every row and leaves multiselect mode. */
    fun deselectItems() {
        selected.clear()
        multiSelect = false
        // Every row is rebound, so the highlight disappears from all rows that were picked.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder =
        SongViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.song_row, parent, false))

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val song = songs[position]
        holder.title.text = song.title
        holder.artist.text = song.artist
        // Resource 0 removes the background. Setting it on every bind keeps a reused holder from
        // carrying the highlight of a row it showed before.
        holder.songHolder.setBackgroundResource(
            if (position in selected) R.drawable.multiselect_background else 0
        )
        BitmapLoader.loadAlbumArt(context, holder.albumImage, song.album, song.albumArt)
    }

    override fun getItemCount(): Int = songs.size

    /**
     * "Beat It" gives "B", and an empty title gives an empty label instead of throwing.
     */
    override fun getSectionName(position: Int): String = songs[position].title.take(1)

    override fun getFilter(): Filter {
        // One filter is created on the first request and reused for every later search.
        if (songFilter == null) {
            songFilter = SongFilter()
        }
        return songFilter!!
    }

    inner class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {
        val songHolder: RelativeLayout = itemView.findViewById(R.id.song_holder)
        val albumImage: ImageView = songHolder.findViewById(R.id.album_image)
        val title: TextView = songHolder.findViewById(R.id.album_title)
        val artist: TextView = songHolder.findViewById(R.id.album_artist)

        init {
            songHolder.setOnClickListener(this)
            songHolder.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            val position = layoutPosition
            if (multiSelect) {
                // remove returns false when the position was not picked, and the position is then
                // added, so each tap toggles. notifyItemChanged rebinds only that row to show or
                // clear the highlight.
                if (!selected.remove(position)) selected.add(position)
                notifyItemChanged(position)
            } else {
                clickListener?.onItemClick(itemView, position)
            }
        }

        override fun onLongClick(v: View): Boolean {
            longClickListener?.onLongClick(itemView, layoutPosition)
            return true
        }
    }

    /** Keeps the songs whose title, artist or album holds the typed text, ignoring case. */
    private inner class SongFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // If no whole list was set, every search returns no matches and the shown list
            // empties.
            val all = unfilteredSongs ?: ArrayList()
            // A null constraint counts as an empty search. Both the search and each field are
            // lowercased, so "BEAT" matches the title "Beat It".
            val search = constraint?.toString()?.lowercase() ?: ""
            // An empty search returns a copy of the whole list, so clearing the search box brings
            // every song back.
            val matches = if (search.isEmpty()) ArrayList(all) else all.filter {
                it.title.lowercase().contains(search) || it.artist.lowercase().contains(search)
                        || it.album.lowercase().contains(search)
            }
            return FilterResults().apply {
                values = matches
                count = matches.size
            }
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            @Suppress("UNCHECKED_CAST")
            val matches = results.values as List<Song>
            // The list is cleared and refilled in place, so the same songs object stays in use for
            // the sort, shuffle and multiselect code that reads it through this field.
            songs.clear()
            songs.addAll(matches)
            notifyDataSetChanged()
        }
    }
}

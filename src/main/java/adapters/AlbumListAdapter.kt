/*
 * Binds the caller-filled albums list to grid cells and reads the same list by position for the
 * fast-scroll label. The adapter keeps no copy and sends no change notices for the list, so
 * whoever replaces or edits albums also notifies the adapter. Each holder sets its listeners once,
 * on the cell's frame, and reads layoutPosition only when the touch happens, so a reused holder
 * reports the row it shows now.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callaza.horizon.interfaces.CustomOnClickListener
import com.callaza.horizon.interfaces.CustomOnLongClickListener
import com.callaza.horizon.models.Album
import com.callaza.horizon.pro.R
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import utils.BitmapLoader

/**
 * The albums grid: art and title of each album in [albums]. A tap goes to [clickListener], a long
 * press to [longClickListener], both with the album's position; the fast scroller shows the title's
 * first letter.
 */
class AlbumListAdapter(
    private val clickListener: CustomOnClickListener,
    private val longClickListener: CustomOnLongClickListener
) : RecyclerView.Adapter<AlbumListAdapter.AlbumViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    @JvmField
    var albums: MutableList<Album> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder =
        AlbumViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.album_list_row, parent, false))

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        val album = albums[position]
        holder.albumTitle.text = album.title
        // An image picked for the album through "Change Artwork" comes first.
        BitmapLoader.loadAlbumArt(holder.itemView.context, holder.albumArt, album.title, album.albumArt)
    }

    override fun getItemCount(): Int = albums.size

    /**
     * take(1) gives an empty label for an empty title instead of throwing; "Abbey Road" gives "A".
     */
    override fun getSectionName(position: Int): String = albums[position].title.take(1)

    inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {
        val albumHolder: FrameLayout = itemView.findViewById(R.id.album_holder)
        val albumArt: ImageView = albumHolder.findViewById(R.id.grid_album_art)
        val albumTitle: TextView = albumHolder.findViewById(R.id.grid_album_title)

        init {
            albumHolder.setOnClickListener(this)
            albumHolder.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            // layoutPosition is the position as currently drawn, and the whole itemView is passed
            // rather than the tapped frame v.
            clickListener.onItemClick(itemView, layoutPosition)
        }

        override fun onLongClick(v: View): Boolean {
            longClickListener.onLongClick(itemView, layoutPosition)
            // Returning true consumes the long press, so no tap is reported after it.
            return true
        }
    }
}

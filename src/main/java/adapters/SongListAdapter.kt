/*
 * Binds a given mutable song list to playlist rows and wires each row's three touch targets: the
 * handle, the row body and the menu button. Listeners are attached once per holder in init, not
 * per bind, and they read layoutPosition at click time, so a reused holder reports the row it
 * shows now. The click and menu listeners are set after construction and taps are dropped until
 * then, while the drag listener is required. songList is a public val, so its owner can read and
 * reorder the same list.
 */
package adapters

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.callaza.horizon.interfaces.ItemTouchHelperViewHolder
import com.callaza.horizon.interfaces.OnStartDragListener
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.callaza.horizon.views.CustomTextView
import helpers.SongClickListener
import helpers.SongMenuListener
import utils.BitmapLoader

/**
 * A playlist's songs (art, title, artist), which can be reordered by dragging. Touching a row's
 * handle starts the drag through [dragListener]; a tap on the row goes to the click listener, a tap
 * on its menu button to the menu listener, both with the row's position.
 */
class SongListAdapter(
    val songList: MutableList<Song>,
    private val dragListener: OnStartDragListener
) : RecyclerView.Adapter<SongListAdapter.SongViewHolder>() {
    /**
     * Stays null until setClickListener is called, and row taps do nothing until then.
     */
    private var clickListener: SongClickListener? = null
    private var menuListener: SongMenuListener? = null

    fun setClickListener(listener: SongClickListener) {
        clickListener = listener
    }

    fun setMenuListener(listener: SongMenuListener) {
        menuListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder =
        SongViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.playlist_song_row, parent, false))

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val song = songList[position]
        holder.title.text = song.title
        holder.artist.text = song.artist
        // The holder's own context is used, so the adapter keeps no Context of its own.
        BitmapLoader.loadAlbumArt(holder.itemView.context, holder.albumImage, song.album, song.albumArt)
    }

    override fun getItemCount(): Int = songList.size

    inner class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ItemTouchHelperViewHolder {
        val albumImage: ImageView = itemView.findViewById(R.id.playlist_song_album_image)
        val title: CustomTextView = itemView.findViewById(R.id.playlist_song_title)
        val artist: CustomTextView = itemView.findViewById(R.id.playlist_song_album)
        private val dragHandle: ImageView = itemView.findViewById(R.id.drag_handle)
        private val menuButton: ImageView = itemView.findViewById(R.id.playlist_song_menu)

        init {
            // ACTION_DOWN starts the drag as soon as the handle is touched, with no long press.
            // Returning false leaves the touch to the view's normal handling.
            dragHandle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(this)
                }
                false
            }
            itemView.findViewById<View>(R.id.playlist_song_holder).setOnClickListener { v ->
                clickListener?.onItemClick(v, layoutPosition)
            }
            // The menu button has its own listener, so a tap on it reaches the menu listener
            // instead of the row click.
            menuButton.setOnClickListener { v ->
                menuListener?.onItemClick(v, layoutPosition)
            }
        }

        /** A dragged or swiped row is highlighted until it is let go. */
        override fun onItemSelected() {
            itemView.setBackgroundColor(itemView.context.resources.getColor(R.color.background_color))
        }

        override fun onItemClear() {
            // 0 is a fully transparent colour, so this removes the highlight set in
            // onItemSelected.
            itemView.setBackgroundColor(0)
        }
    }
}

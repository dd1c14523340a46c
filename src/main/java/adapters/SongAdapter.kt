/*
 * Shows a given song list as numbered rows and reports taps and long presses by layout position.
 * The adapter uses the list passed in and never edits it, so whoever owns the list notifies after
 * changing it. Numbers come from positions, so after rows rebind they stay 1-based and
 * consecutive.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.callaza.horizon.interfaces.CustomOnClickListener
import com.callaza.horizon.interfaces.CustomOnLongClickListener
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.callaza.horizon.views.CustomTextView

/**
 * The songs of a detail page, one "n. title" row each. A tap goes to [clickListener], a long press
 * to [longClickListener], both with the row's position.
 */
class SongAdapter(
    private val songs: MutableList<Song>,
    private val clickListener: CustomOnClickListener,
    private val longClickListener: CustomOnLongClickListener
) : RecyclerView.Adapter<SongAdapter.SongViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.detail_song_row, parent, false)
        return SongViewHolder(view)
    }

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        // Position 0 shows "1." and position 4 shows "5."; the number is computed on each bind,
        // not stored on the song.
        holder.count.text = "${position + 1}."
        holder.title.text = songs[position].title
    }

    override fun getItemCount(): Int = songs.size

    inner class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {
        val count: CustomTextView = itemView.findViewById(R.id.detail_activity_row_count)
        val title: CustomTextView = itemView.findViewById(R.id.detail_activity_row_song_title)

        init {
            // The listeners are set on the whole row, so the v passed on to the listeners is this
            // itemView.
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            clickListener.onItemClick(v, layoutPosition)
        }

        override fun onLongClick(v: View): Boolean {
            longClickListener.onLongClick(v, layoutPosition)
            // Returning true consumes the long press, so no tap follows it.
            return true
        }
    }
}

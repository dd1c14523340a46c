/*
 * Shows the playback queue as a list the user can reorder by dragging and trim by swiping, with
 * the playing song marked. onCreateView fills the adapter from the shared view model's queue, or
 * from all songs when the queue is empty, and places the mark at the view model's current index.
 * An ItemTouchHelper moves and removes rows in the adapter's list, keeping the mark on the same
 * song. When a gesture ends, the list is copied back into the view model and announced as a
 * QueueUpdated event. Between onStart and onStop, a broadcast receiver moves the mark whenever a
 * song completes.
 */
package com.callaza.horizon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.callaza.horizon.base.BaseFragment
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.HomeViewModel
import com.google.android.gms.ads.AdView
import adapters.NowPlayingAdapter
import listeners.DragStarter
import listeners.NowPlayingClickListener
import model.PlaylistEvent
import com.callaza.horizon.interfaces.ItemTouchHelperViewHolder as DraggableViewHolder
import com.callaza.horizon.interfaces.OnStartDragListener
import java.util.Collections

/**
 * Acts as its own OnStartDragListener, so a drag begun from a row's handle goes through the same
 * ItemTouchHelper as a long press.
 */
class NowPlayingFragment : BaseFragment(), OnStartDragListener {
    companion object {
    }

    var songsList: RecyclerView? = null
    var adapter: NowPlayingAdapter? = null
    /**
     * Set in onCreateView; onStartDrag relies on it, so a drag cannot start before the view
     * exists.
     */
    var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Created in onCreateView but only registered between onStart and onStop.
     */
    var songCompletionReceiver: BroadcastReceiver? = null
    var adView: AdView? = null

    /**
     * Scoped to the activity, so the queue and current index are shared with other screens and
     * outlive this fragment's view.
     */
    val viewModel by activityViewModels<HomeViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_now_playing, container, false)
        adView = view.findViewById(R.id.now_playing_adView)
        viewModel.adManager?.loadAd(adView!!)
        // A single-column vertical grid, which behaves like a plain vertical list.
        val layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL).apply {
            val savedIndex = viewModel.currentIndex
            // Scrolls so the current song sits 200 pixels below the top of the list rather than
            // flush against it.
            scrollToPositionWithOffset(savedIndex, 200)
        }

        songsList = view.findViewById<RecyclerView>(R.id.now_playing_songs_list).apply {
            this.layoutManager = layoutManager
        }

        val saveButton: ImageView = view.findViewById(R.id.save_now_playing)
        saveButton.setOnClickListener(NowPlayingClickListener(this, 0))

        val nowPlayingAdapter: NowPlayingAdapter = NowPlayingAdapter(requireContext(), this)
        adapter = nowPlayingAdapter
        // An empty queue falls back to the whole library; the view model's queue stays empty until
        // the first gesture ends and clearView copies the list in.
        if (viewModel.queue.isEmpty()) {
            val songs = viewModel.allSongs
            nowPlayingAdapter.songs?.clear()
            nowPlayingAdapter.songs?.addAll(songs)
        } else {
            nowPlayingAdapter.songs?.addAll(viewModel.queue)
        }
        val savedIndex = viewModel.currentIndex
        val previousIndex = nowPlayingAdapter.playingIndex
        nowPlayingAdapter.playingIndex = savedIndex
        // Both the old and the new rows are refreshed so the mark is drawn only on the row at
        // savedIndex.
        nowPlayingAdapter.notifyItemChanged(previousIndex)
        nowPlayingAdapter.notifyItemChanged(savedIndex)
        nowPlayingAdapter.dragStarter = DragStarter(this)
        songsList!!.adapter = nowPlayingAdapter

        ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                if (viewHolder is DraggableViewHolder) viewHolder.onItemClear()
                val songs = adapter?.songs
                val playingIndex = adapter?.playingIndex ?: 0
                if (songs != null) {
                    // The queue is cleared and refilled rather than replaced, so anything holding
                    // this list sees the new order.
                    viewModel.queue.clear()
                    viewModel.queue.addAll(songs)
                    // Runs after every drag or swipe, so one gesture sends one update, not one per
                    // step.
                    viewModel.dispatch(PlaylistEvent.QueueUpdated(songs, playingIndex))
                }
                super.clearView(recyclerView, viewHolder)
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val currentAdapter = adapter
                val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
                // the song that is currently playing cannot be swiped away
                val swipeFlags = if (currentAdapter != null && viewHolder.adapterPosition == currentAdapter.playingIndex) {
                    0
                } else ItemTouchHelper.START or ItemTouchHelper.END
                return makeMovementFlags(dragFlags, swipeFlags)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val currentAdapter = adapter!!
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // keep the playing index on the same song while items move
                if (from < to) {
                    val playing = currentAdapter.playingIndex
                    if (from == playing) {
                        currentAdapter.playingIndex = to
                    } else if (to == playing) {
                        currentAdapter.playingIndex = playing - 1
                    }
                    // Adjacent swaps carry the item step by step to its new place and keep the
                    // other rows in order.
                    for (i in from until to) {
                        Collections.swap(currentAdapter.songs, i, i + 1)
                    }
                } else {
                    // Moving up shifts the rows between to and from down by one, so a playing song
                    // at to moves to to + 1.
                    val playing = currentAdapter.playingIndex
                    if (from == playing) {
                        currentAdapter.playingIndex = to
                    } else if (to == playing) {
                        currentAdapter.playingIndex = playing + 1
                    }
                    for (i in from downTo to + 1) {
                        Collections.swap(currentAdapter.songs, i, i - 1)
                    }
                }
                // Returning true tells ItemTouchHelper the move was applied, so it keeps offering
                // further moves during the drag.
                currentAdapter.notifyItemMoved(from, to)
                return true
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (viewHolder is DraggableViewHolder) viewHolder.onItemSelected()
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val currentAdapter = adapter!!
                val position = viewHolder.adapterPosition
                val playing = currentAdapter.playingIndex
                // removing a song above the playing one shifts the playing index up
                if (position < playing) {
                    currentAdapter.playingIndex = playing - 1
                }
                currentAdapter.songs!!.removeAt(position)
                currentAdapter.notifyItemRemoved(position)
                val size = currentAdapter.songs!!.size
                // Rebinds every row from the removed position onward, since their positions have
                // all shifted down by one.
                currentAdapter.notifyItemRangeChanged(position, size)
            }
        }).also { itemTouchHelper = it }.attachToRecyclerView(songsList)

        songCompletionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "song.completion.action") {
                    // The mark moves to the song the service went on to.
                    adapter!!.playingIndex = viewModel.currentIndex
                    // The old marked row is no longer known here, so every row is redrawn.
                    adapter!!.notifyDataSetChanged()
                }
            }
        }

        return view
    }

    override fun onStop() {
        // Pairs with the registration in onStart, so the receiver is never registered twice.
        context?.unregisterReceiver(songCompletionReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter may outlive the fragment, so its listener is dropped here.
        adapter?.listener = null
    }

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter().apply { addAction("song.completion.action") }
        // The receiver is registered on every start and unregistered on every stop.
        context?.registerReceiver(songCompletionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        // Called through the adapter's DragStarter.
        itemTouchHelper!!.startDrag(viewHolder)
    }

}

/*
 * Shows the now-playing queue as draggable rows and applies reorder and dismiss gestures directly
 * to mItems. onItemMove and onItemDismiss, from ItemTouchHelperAdapter, edit the list and notify
 * the recycler. A touch on a row's handle asks mDragListener to start the drag, and taps go to
 * mOnItemClickListener with the row position. setSongs and setPlayingIndex change state without
 * notifying, so the caller notifies after calling them.
 */
package adapters;

import android.content.Context;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callaza.horizon.Constants;
import com.callaza.horizon.R;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.interfaces.ItemTouchHelperAdapter;
import com.callaza.horizon.interfaces.ItemTouchHelperViewHolder;
import com.callaza.horizon.interfaces.OnStartDragListener;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.views.CustomTextView;
import com.squareup.picasso.Picasso;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class NowPlayingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {


    Context mContext;
    /**
     * Starts empty. setSongs replaces it by reference and getSongs hands the same object out, so
     * the caller and the adapter edit one shared list.
     */
    ArrayList<Song> mItems;
    /**
     * Stays null until setmOnItemClickListener is called, and taps are ignored until then.
     */
    CustomOnClickListener mOnItemClickListener;

    /**
     * The drag callback the drag handles call: the constructor's listener, or the DragStarter set
     * in its place. Clearing it through setListener(null) ends the calls back.
     */
    OnStartDragListener mDragListener;

    /**
     * -1 matches no row, so no equalizer animates until a playing position is set.
     */
    private int mCurrentPosition = -1;

    public NowPlayingAdapter(Context c,OnStartDragListener dragListener) {
        mContext = c;
        mItems = new ArrayList<>();
        mDragListener = dragListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drag_song_row,parent,false);
        return new NowPlayingRowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only NowPlayingRowViewHolder.
        final NowPlayingRowViewHolder songsViewHolder = (NowPlayingRowViewHolder)holder;
        // The listener is set on every bind because holders are reused. Touching the handle starts
        // a drag right away, and returning false leaves the event to the view's normal handling.
        songsViewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    // The drag starts for the holder captured by this bind, which is the row this
                    // handle belongs to now.
                    mDragListener.onStartDrag(songsViewHolder);
                }
                return false;
            }
        });

        // Every field is read by position on each bind. The artist, not the album, goes into
        // songAlbum, and album is used only to find a stored art file.
        String songTitle = mItems.get(position).getTitle();
        String songArtist = mItems.get(position).getArtist();
        String albumArt = mItems.get(position).getAlbumArt();
        String album = mItems.get(position).getAlbum();

        songsViewHolder.songTitle.setText(songTitle);
        songsViewHolder.songAlbum.setText(songArtist);
        // Only the row at the playing position shows the animated equalizer. Other rows stop it
        // and stay INVISIBLE, so the row keeps its layout space.
        if(mCurrentPosition == position){
            songsViewHolder.equalizer.setVisibility(View.VISIBLE);
            songsViewHolder.equalizer.animateBars();
        }else{
            songsViewHolder.equalizer.stopBars();
            songsViewHolder.equalizer.setVisibility(View.INVISIBLE);
        }

        // A stored art file named after the album wins over the song's own art path. The two
        // sources load at 190 and 50 pixels square respectively.
        File file = new File(Constants.APP_DIR_PATH_FOR_ALBUM_ART+album);
        if(file.exists()){
            Picasso.with(mContext).load(file).placeholder(R.drawable.placeholder)
                    .resize(190, 190).centerCrop()
                    .into(songsViewHolder.albumImage);
        }else{
            Picasso.with(mContext).load(albumArt).placeholder(R.drawable.placeholder)
                    .resize(50, 50).centerCrop()
                    .into(songsViewHolder.albumImage);
        }
    }

    /**
     * This does not notify, so rows change their equalizer only when rebound.
     */
    public void setPlayingIndex(int pos){
        mCurrentPosition = pos;
    }

    /**
     * This stays -1 while no playing row has been set.
     */
    public int getPlayingIndex(){
        return mCurrentPosition;
    }

    /**
     * getListener and getDragStarter return the same field, and both setters write it, so
     * whichever setter runs last decides the drag callback.
     */
    public OnStartDragListener getListener(){
        return mDragListener;
    }

    public void setListener(OnStartDragListener listener){
        mDragListener = listener;
    }

    public OnStartDragListener getDragStarter(){
        return mDragListener;
    }

    public void setDragStarter(OnStartDragListener dragStarter){
        mDragListener = dragStarter;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onItemDismiss(int position) {
        // position has to be a current index, because ArrayList.remove(int) removes by index and
        // throws when the index is out of range.
        mItems.remove(position);
        // This animates the removed row away before the rows after it are rebound.
        notifyItemRemoved(position);
        // This rebinds the rows from the removed index on, so they redraw with their new
        // positions.
        notifyItemRangeChanged(position, mItems.size());
    }

    /**
     * This returns the live list, as reordered and shrunk by drags and dismissals.
     */
    public ArrayList<Song> getSongs(){
        return mItems;
    }

    /**
     * This swaps the backing list without notifying.
     */
    public void setSongs(ArrayList<Song> list){
        mItems = list;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift the rows in between by one: moving 1 to 3 in [A,B,C,D] gives
        // [A,C,D,B], and moving 3 to 1 gives [A,D,B,C].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mItems, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mItems, i, i - 1);
            }
        }
        // A single notifyItemMoved from start to end matches the shift the swaps made, so the
        // recycler animates one move.
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setmOnItemClickListener(CustomOnClickListener onItemClickListener){
        this.mOnItemClickListener = onItemClickListener;
    }

    private class NowPlayingRowViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder, View.OnClickListener {

        public ImageView albumImage;
        public CustomTextView songTitle;
        public CustomTextView songAlbum;
        public ImageView dragHandle;
        public RelativeLayout playlistSongHolder;
        public EqualizerView equalizer;

        public NowPlayingRowViewHolder(View itemView) {
            super(itemView);

            albumImage = (ImageView) itemView.findViewById(R.id.playlist_song_album_image);
            songTitle = (CustomTextView) itemView.findViewById(R.id.playlist_song_title);
            songAlbum = (CustomTextView) itemView.findViewById(R.id.playlist_song_album);
            dragHandle= (ImageView)itemView.findViewById(R.id.drag_handle);
            playlistSongHolder = (RelativeLayout)itemView.findViewById(R.id.playlist_song_holder);
            equalizer = (EqualizerView)itemView.findViewById(R.id.equalizer_view);
            // Only the playlist_song_holder area takes taps, while touches on the handle go to the
            // drag listener.
            playlistSongHolder.setOnClickListener(this);
        }

        @Override
        public void onItemSelected() {
            // This highlight is undone in onItemClear, where 0 is a fully transparent colour.
            itemView.setBackgroundColor(mContext.getResources().getColor(R.color.background_color));
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }

        @Override
        public void onClick(View v) {
            if(mOnItemClickListener != null){
                // getLayoutPosition gives the position as drawn, which can briefly differ from the
                // adapter position while a move is being laid out.
                mOnItemClickListener.onItemClick(itemView,getLayoutPosition());
            }
        }
    }
}

/*
 * Binds a list of artists to RecyclerView rows that show each artist's name. Row clicks are
 * forwarded, with the clicked position, to a listener set through setOnitemClickListener.
 */
package com.callaza.horizon.Adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callaza.horizon.R;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.models.Artist;
import com.callaza.horizon.views.CustomTextView;

import java.util.ArrayList;

/**
 * ArtistViewAdapter extends RecyclerViewAdapter, uses ListViewHolder to show
 * the artist rows.
 * mArtistList holds the artists that are displayed.
 */
public class ArtistViewAdapter extends RecyclerView.Adapter<ArtistViewAdapter.ListViewHolder>{

	private Context mContext;
	private CustomOnClickListener mOnClickListener;
    private ArrayList<Artist> mArtistList;

    public ArtistViewAdapter(Context c,ArrayList<Artist> artistList)
	{
		mContext = c;
        mArtistList = artistList;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        // Passing the parent with attach set to false lets the row take its layout params from the
        // RecyclerView, which attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.artist_row,viewGroup,false);
        return new ListViewHolder(view);
    }

    public void updateArtistList(ArrayList<Artist> list){
        // Only swaps the reference and does not notify the adapter, so the caller has to trigger a
        // refresh for the new list to appear.
        mArtistList = list;
    }

    @Override
    public void onBindViewHolder(ListViewHolder listViewHolder, int i)
    {
        Artist artist = mArtistList.get(i);
        listViewHolder.text.setText(artist.getArtist());
    }

    @Override
    public int getItemCount()
    {
        return mArtistList.size();
    }

    public void setOnitemClickListener(CustomOnClickListener onitemClickListener)
    {
        this.mOnClickListener = onitemClickListener;
    }

    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
		private CustomTextView text;
		private LinearLayout holder;

        public ListViewHolder(View itemView) {
			super(itemView);
			holder = (LinearLayout)itemView.findViewById(R.id.artist_row_holder);
			text = (CustomTextView)itemView.findViewById(R.id.artist_name);
			// Clicks are taken on the row's holder layout, not on the whole item view.
			holder.setOnClickListener(this);
		}

        @Override
        public void onClick(View v) {
            // A click before a listener is set is ignored, and getLayoutPosition gives the row's
            // current position in the layout.
            if (mOnClickListener != null)
            {
                mOnClickListener.onItemClick(v, getLayoutPosition());
            }
        }

	}


}

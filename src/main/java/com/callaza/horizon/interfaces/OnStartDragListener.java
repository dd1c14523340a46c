package com.callaza.horizon.interfaces;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    /**
     * Lets a view holder ask its owner to start dragging it.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}

/*
 * Callback handed the RecyclerView view holder that a drag starts for.
 */
package com.callaza.horizon.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}

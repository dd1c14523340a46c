/*
 * Callback for a long press on an item view, given the item's list position.
 */
package com.callaza.horizon.interfaces;

import android.view.View;

public interface CustomOnLongClickListener {
    void onLongClick(View v, int position);
}

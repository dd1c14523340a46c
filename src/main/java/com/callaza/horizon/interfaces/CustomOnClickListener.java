/*
 * Callback for a click on an item view, given the item's list position.
 */
package com.callaza.horizon.interfaces;

import android.view.View;

public interface CustomOnClickListener {
    void onItemClick(View v, int position);
}

/*
 * Two no-argument hooks that a view holder implements, onItemSelected and onItemClear.
 */
package com.callaza.horizon.interfaces;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}

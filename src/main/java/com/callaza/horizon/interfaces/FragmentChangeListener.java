/*
 * Callback taking two ints; MainActivityFragment passes 1 and a tapped album position.
 */
package com.callaza.horizon.interfaces;

public interface FragmentChangeListener {
    void onSwitchToNextFragment(final int fromFragment, final int viewType);
}

/*
 * Callback given a song list and the index of the chosen song in it.
 */
package com.callaza.horizon.interfaces;

import com.callaza.horizon.models.Song;

import java.util.ArrayList;

public interface OnSongSelection {

    void onSongSelected(ArrayList<Song> songs, int position);
}

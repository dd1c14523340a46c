package com.callaza.horizon.models;

/**
 * Folder will be created using the different combination of song-path
 * Count will be used to save the number of songs in each folder.
 */
public class Folder {
    public Song song;
    /**
     * Number of songs found under this folder's path.
     */
    public int count;

    public Folder(final Song song, final int count) {
        this.song = song;
        this.count = count;
    }
}

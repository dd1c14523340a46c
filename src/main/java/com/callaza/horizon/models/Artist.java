/*
 * Holds an artist's name and id, both fixed at construction; only the name has a getter.
 */
package com.callaza.horizon.models;

/**
 * An artist of the library: its name and its MediaStore id.
 */
public class Artist {
    private final String artist;
    private final long id;

    public Artist(final String artist, final long id) {
        this.artist = artist;
        this.id = id;
    }

    public String getArtist() {
        return artist;
    }
}

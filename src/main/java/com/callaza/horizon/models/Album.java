/*
 * Holds an album's title, art string, artist and an optional id, with equality and hashing decided
 * by the title alone.
 */
package com.callaza.horizon.models;

public class Album {
    private long id;
    private String title;
    private String albumArt;
    private String artist;

    /**
     * The id stays at its default of 0 with this constructor.
     */
    public Album(final String albumTitle, final String albumArt, final String artist) {
        this.title = albumTitle;
        this.albumArt = albumArt;
        this.artist = artist;
    }

    /** An album with its MediaStore album id. */
    public Album(final long id, final String albumTitle, final String albumArt, final String artist) {
        this(albumTitle, albumArt, artist);
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public String toString() {
        return this.getTitle();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the titles are compared, so two albums with the same title but different ids or artists
     * count as equal, for example in contains checks.
     */
    @Override
    public boolean equals(Object obj) {
        return this.title.equals(((Album)obj).getTitle());
    }

    @Override
    public int hashCode() {
        return this.title.length();
    }
}

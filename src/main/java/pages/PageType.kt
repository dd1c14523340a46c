/*
 * Names every kind of home page, with the three detail kinds declared after the six list kinds.
 */
package pages

/**
 * The kinds of page the home pager shows: the six library lists, in pager order, and the detail
 * pages that replace a list in its place.
 */
enum class PageType {
    GENRE,
    ARTISTS,
    ALBUMS,
    ALL_SONGS,
    PLAYLISTS,
    FOLDERS,
    GENRE_DETAIL,
    ARTISTS_DETAIL,
    ALBUM_DETAIL
}

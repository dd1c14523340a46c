/*
 * Callback that is handed a list of albums through downloadArtworkForAlbums.
 */
package com.callaza.horizon.interfaces;

import com.callaza.horizon.models.Album;

import java.util.ArrayList;

public interface DownloadAlbumArtListener {
    void downloadArtworkForAlbums(final ArrayList<Album> albumList);
}

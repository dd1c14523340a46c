/*
 * Serves two callbacks, each casting target differently. A preference click in the main settings
 * calls handleAction(4, 0, 0) on the fragment's action callback. Any observed change, whatever its
 * value, makes NewHomeActivity play the audio item that its launch intent's Uri points to. The Uri
 * is queried through the music service's content resolver, the first row becomes a Song, and that
 * Song is played as a one-item playlist.
 */
package app.listeners;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import com.callaza.horizon.services.MusicService;
import com.callaza.horizon.settingFragments.SettingsMainFragment;
import com.callaza.horizon.ui.home.NewHomeActivity;

import java.util.ArrayList;

import callbacks.ActionCallback;
import com.callaza.horizon.models.Song;
import handlers.GenreMenuListener;
import media.MediaStoreSync;

public final class SongUriObserver implements Preference.OnPreferenceClickListener, Observer {
    public final Object target;

    public SongUriObserver(Object obj) {
        this.target = obj;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        SettingsMainFragment fragment = (SettingsMainFragment) this.target;
        ActionCallback actionCallback = fragment.actionCallback;
        if (actionCallback == null) {
            // False is returned on both paths, so the click is not marked as handled.
            return false;
        }
        ((GenreMenuListener) actionCallback).handleAction(4, 0, 0);
        return false;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        NewHomeActivity newHomeActivity = (NewHomeActivity) this.target;
        Uri data = newHomeActivity.getIntent().getData();
        if (data != null) {
            String uri = data.toString();
            if (uri.length() > 0) {
                MusicService musicService = newHomeActivity.getService();
                // Nothing is queried or played until the activity returns a service.
                if (musicService != null) {
                    MediaStoreSync.instance.prepare();
                    ContentResolver contentResolver = musicService.getContentResolver();
                    // Only the first row is read. A null cursor or an empty result leaves song
                    // null, and nothing is played.
                    Cursor query = contentResolver.query(data, new String[]{"_id", "_data", "artist", "title", "duration", "album", "album_id"}, null, null, null);
                    Song song = null;
                    if (query == null || !query.moveToFirst()) {
                        if (query != null) {
                            query.close();
                        }
                    } else {
                        int columnIndex = query.getColumnIndex("_id");
                        int columnIndex2 = query.getColumnIndex("title");
                        int columnIndex3 = query.getColumnIndex("artist");
                        int columnIndex4 = query.getColumnIndex("duration");
                        int columnIndex5 = query.getColumnIndex("album");
                        int columnIndex6 = query.getColumnIndex("album_id");
                        long j = query.getLong(columnIndex);
                        String string = query.getString(columnIndex2);
                        String string2 = query.getString(columnIndex3);
                        String string3 = query.getString(columnIndex5);
                        long j2 = query.getLong(columnIndex4);
                        long j3 = query.getLong(columnIndex6);
                        // Album art is addressed by appending the album id to the albumart content
                        // Uri, so album id 12 gives a Uri ending in /12.
                        Uri withAppendedId = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), j3);
                        query.close();
                        String uri2 = withAppendedId.toString();
                        song = new Song(j, string, -1L, string2, j3, string3, uri2, j2);
                    }
                    if (song != null) {
                        ArrayList<Song> arrayList = new ArrayList<>();
                        arrayList.add(song);
                        musicService.playPlaylist(arrayList, 0);
                    }
                }
                // The intent is replaced by an empty one whenever the Uri was non-empty, even with
                // no service, so each launch Uri is acted on at most once. An absent or empty Uri
                // leaves the intent as it was.
                newHomeActivity.setIntent(new Intent());
            }
        }
    }
}

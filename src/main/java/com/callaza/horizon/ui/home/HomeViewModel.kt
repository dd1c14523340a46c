/*
 * Holds the home screen's shared state in one activity-scoped ViewModel: the library songs read
 * from Room, the albums and playlists derived from them, the now-playing queue and the bound
 * MusicService. Playback goes through dispatch(PlaybackEvent), which updates queue and
 * currentIndex and then calls the service. When it cannot, it keeps the event in currentState, to
 * be replayed later, for example by a SongsLoaded action. loadLibrary builds albums from whatever
 * songList holds, so reload has to fill it first. The queue position is kept in preferences:
 * initialize reads it and saveQueuePosition writes it.
 */
package com.callaza.horizon.ui.home

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import billing.AdManager

import com.callaza.horizon.models.Album
import com.callaza.horizon.models.Artist
import com.callaza.horizon.models.Folder
import com.callaza.horizon.models.Playlist
import com.callaza.horizon.models.Song
import com.callaza.horizon.services.MusicService
import com.google.android.gms.ads.interstitial.InterstitialAd

import data.DataRepository
import model.PlaybackEvent
import model.PlaylistEvent
import models.HomeAction
import repository.PlaylistRepository
import repository.PrefsRepository

/**
 * The home's state, shared by the activity and its pages: the synced library, the now-playing
 * queue, and the bound MusicService that the playback events go to.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    val prefsRepository = PrefsRepository(application)
    private val dataRepository = DataRepository(application)
    private val playlistRepository = PlaylistRepository.getInstance(application)

    /** The bound MusicService: BaseActivity sets it on binding and clears it when the binding is lost. */
    val serviceLiveData = MutableLiveData<MusicService?>()

    /** Every song of the synced library. */
    val songList = MutableLiveData<List<Song>>()
    /**
     * Filled by loadLibrary with one entry per album id, sorted by title ignoring case.
     */
    val albumsLiveData = MutableLiveData<List<Album>>()
    val playlists = MutableLiveData<List<Playlist>>()

    /** The path of every folder and audio file that holds songs, with its song count. */
    val foldersLiveData = MutableLiveData<HashMap<String, Folder>>()
    val recentlyPlayed = MutableLiveData<Int>()

    /** Null in the pro build: no ads are shown. */
    var adManager: AdManager? = null
    var pendingAd: InterstitialAd? = null

    /** The playlist opened on the playlist detail page. */
    var playlist: Playlist? = null
    /**
     * AlbumDetailFragment reads both: the id to pick its songs, the position to hand back on Back.
     */
    var selectedAlbumPosition = 0
    var selectedAlbumId = 0L

    /** The now-playing queue, as last handed to the service. */
    val queue: MutableList<Song> = ArrayList()

    /** The queue position: the service's while it holds a playlist, else the one last saved. */
    var currentIndex = 0
        get() = serviceLiveData.value?.takeIf { it.playlist.isNotEmpty() }?.currentIndex ?: field

    /** A playback event that is waiting for the service, or for songs to play; null if none is. */
    var currentState: PlaybackEvent? = null
        /**
         * Only dispatch sets it: to null when the event ran, otherwise to the event.
         */
        private set

    /**
     * Empty rather than null before the library is read.
     */
    val allSongs: List<Song>
        get() = songList.value.orEmpty()

    /** The artists of the library, by name: the artists page's rows and its details' lookup. */
    val artists: ArrayList<Artist>
        get() = ArrayList(allSongs.distinctBy { it.artist }.sortedBy { it.artist.lowercase() }.map { Artist(it.artist, it.artistId) })

    /**
     * False when the key was never written, so a fresh install counts as not premium.
     */
    fun isPremium(): Boolean = prefsRepository.prefs.getBoolean("PURCHASE_KEY", false)

    /** Restores the queue position saved by the last session. */
    fun initialize() {
        // This stores into the backing field; once a service holds a playlist, the getter returns
        // the service's index instead.
        currentIndex = prefsRepository.prefs.getInt(QUEUE_POSITION_KEY, 0)
    }

    /** Reads the songs of the synced library again. */
    fun reload() {
        // Setting value must happen on the main thread.
        songList.value = dataRepository.getSongs()
    }

    /** Builds the albums from the songs and reads the stored playlists, then tells [callback]. */
    fun loadLibrary(callback: DataLoadedCallback) {
        // distinctBy keeps the first song seen for each album id, so that song's title, art and
        // artist stand for the album; two songs of album 5 yield one Album from whichever comes
        // first in songList.
        albumsLiveData.value = allSongs.distinctBy { it.albumId }
            .map { Album(it.albumId, it.album, it.albumArt, it.artist) }
            .sortedBy { it.title.lowercase() }
        playlists.value = playlistRepository.getPlaylists()
        // Called even when the library is empty.
        callback.onDataLoaded()
    }

    fun saveQueuePosition(index: Int) {
        // Also persisted, so the next session's initialize restores it.
        currentIndex = index
        prefsRepository.prefs.edit().putInt(QUEUE_POSITION_KEY, index).apply()
    }

    /** Plays [songs] from [index] on; a null or empty list plays nothing. */
    fun playSongs(songs: List<Song>?, index: Int) {
        if (songs.isNullOrEmpty()) return
        // Wrapped in a new list so later changes to the caller's list do not reach the queue or
        // the service.
        dispatch(PlaybackEvent.PlaySong(ArrayList(songs), index))
    }

    /** Stores [playlist] (a new one gets its id) and reads the playlists again. */
    fun savePlaylist(playlist: Playlist?) {
        if (playlist == null) return
        playlistRepository.savePlaylist(playlist)
        playlists.value = playlistRepository.getPlaylists()
    }

    /** Runs [event] on the service; without a service, or with nothing to play, it waits as [currentState]. */
    fun dispatch(event: PlaybackEvent) {
        val service = serviceLiveData.value
        if (event is PlaybackEvent.PlaySong) {
            // The queue and index are updated even without a service, so a later Play can start
            // this queue.
            queue.clear()
            queue.addAll(event.songs)
            currentIndex = event.index
        }
        // done is false whenever no service is bound, so every event then waits in currentState.
        val done = service != null && when (event) {
            is PlaybackEvent.PlaySong -> {
                service.playPlaylist(event.songs, event.index)
                true
            }
            is PlaybackEvent.Play -> if (service.playlist.isNotEmpty()) {
                service.resumePlayback()
                true
            } else {
                // Nothing is loaded in the service yet: the queue, else the library, from the
                // current song on.
                val songs = ArrayList(queue.ifEmpty { allSongs })
                val index = currentIndex
                // An index past the end leaves done false and the Play waits; for example, a saved
                // index 12 with an 8-song library plays nothing, and an empty library plays
                // nothing at index 0.
                if (index < songs.size) {
                    queue.clear()
                    queue.addAll(songs)
                    service.playPlaylist(songs, index)
                    true
                } else false
            }
            is PlaybackEvent.Pause -> {
                service.pausePlayback()
                true
            }
        }
        // A new event replaces any waiting one, so only the latest waits.
        currentState = if (done) null else event
    }

    fun dispatch(action: HomeAction) {
        when (action) {
            is HomeAction.AddToNowPlaying -> {
                val service = serviceLiveData.value
                // With a service playing, the queue is rebuilt from the service's playlist plus
                // the song and handed back at the service's current index, so the same song keeps
                // playing.
                if (service != null && service.playlist.isNotEmpty()) {
                    queue.clear()
                    queue.addAll(service.playlist)
                    queue.add(action.song)
                    service.setPlaylist(queue, service.currentIndex)
                    // The song after the current one may have changed.
                    service.prepareAdjacentPlayers()
                } else {
                    // Without one, the song is only appended to the local queue, which a later
                    // Play starts from.
                    queue.add(action.song)
                }
            }
            // A play that waited for the library can run now.
            is HomeAction.SongsLoaded -> action.pending?.let { dispatch(it) }
        }
    }

    fun dispatch(event: PlaylistEvent) {
        when (event) {
            is PlaylistEvent.QueueUpdated -> serviceLiveData.value?.let {
                it.setPlaylist(event.songs, event.playingIndex)
                // The neighbours were prepared for the old order.
                it.prepareAdjacentPlayers()
            }
        }
    }

    companion object {
        private const val QUEUE_POSITION_KEY = "queue_position"
    }
}

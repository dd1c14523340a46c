/*
 * Runs the library sync and the folder scan on the IO dispatcher, so callers may start both from
 * coroutines on the main thread.
 */
package sync

import android.content.Context

import com.callaza.horizon.LoadFolderAsyncTask
import com.callaza.horizon.models.Folder

import data.DataRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import media.MediaStoreSync

/** Keeps the stored library in step with the device's: the songs in Room, and the folders' song counts. */
class SyncManager(private val context: Context, private val dataRepository: DataRepository) {

    /** Stores the device's songs through the DataRepository, then calls [onDone] on the caller's thread. */
    suspend fun syncLibrary(onDone: () -> Unit) {
        withContext(Dispatchers.IO) {
            val mediaStoreSync = MediaStoreSync.getInstance()
            mediaStoreSync.prepare()
            dataRepository.saveSongs(mediaStoreSync.getSongs(context))
        }
        // onDone runs only after the songs are saved, on the dispatcher that called syncLibrary;
        // an exception thrown in the IO block skips it.
        onDone()
    }

    /** Maps the absolute path of every folder and audio file under [path] that holds songs to its Folder. */
    suspend fun scanFolders(path: String): HashMap<String, Folder> = withContext(Dispatchers.IO) {
        // doInBackground is called directly instead of executing the task, so its map is returned
        // to this coroutine.
        LoadFolderAsyncTask(context, null).doInBackground(path)
    }
}

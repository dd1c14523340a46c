/*
 * Starts library loading in the home activity's lifecycle scope once the permission LiveData
 * reports a grant.
 */
package base

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.callaza.horizon.ui.home.DataLoadedCallback
import com.callaza.horizon.ui.home.NewHomeActivity

import kotlinx.coroutines.launch

/**
 * Waits for the storage permission the home started without. Once it is granted, the library is
 * synced and loaded, and then the folders under [mountPath] are scanned.
 */
class StoragePermissionObserver(private val activity: NewHomeActivity, private val mountPath: String) : Observer<Boolean> {
    override fun onChanged(granted: Boolean) {
        // A denial does nothing; a later grant still starts the load.
        if (!granted) return
        val viewModel = activity.homeViewModel
        // The coroutine is cancelled when the activity is destroyed.
        activity.lifecycleScope.launch {
            activity.syncManager!!.syncLibrary {
                viewModel.reload()
                viewModel.loadLibrary(DataLoadedCallback(activity))
            }
            // Runs after syncLibrary returns and posts the scanned folders to the view model.
            viewModel.foldersLiveData.value = activity.syncManager!!.scanFolders(mountPath)
        }
    }
}

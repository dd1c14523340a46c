/*
 * Ties a Boolean flag to the home: each true value calls updateNowPlaying(false) on the activity,
 * and a false value is ignored.
 */
package observers

import androidx.lifecycle.Observer

import com.callaza.horizon.ui.home.NewHomeActivity

/** Waits, once the service is bound, for the storage permission; once granted, the home shows the service's song. */
class ServicePermissionObserver(private val activity: NewHomeActivity) : Observer<Boolean> {
    override fun onChanged(granted: Boolean) {
        if (granted) {
            activity.updateNowPlaying(false)
        }
    }
}

/*
 * Jumps the home's pager to the saved startup page.
 */
package base

import com.callaza.horizon.ui.home.NewHomeActivity

/** Opens the home on the startup page, [page] being the page number kept as text by the settings. */
class StartupScreenRunnable(private val activity: NewHomeActivity, private val page: String?) : Runnable {
    override fun run() {
        // There is no scroll animation, and a null pager leaves the page as it is.
        activity.pager?.setCurrentItem(page!!.toInt(), false)
    }
}

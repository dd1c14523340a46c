/*
 * Does nothing until the pager adapter exists and has a folders page, and nothing if that page's
 * fragment has not been made yet. Otherwise the whole scan is handed to that fragment.
 */
package listeners

import androidx.lifecycle.Observer

import com.callaza.horizon.models.Folder
import com.callaza.horizon.ui.FolderFragment
import com.callaza.horizon.ui.home.NewHomeActivity

import pages.PageType

/** Hands each new folder scan to the folders page, if the pager has made it. */
class FoldersObserver(private val activity: NewHomeActivity) : Observer<HashMap<String, Folder>> {
    override fun onChanged(folders: HashMap<String, Folder>) {
        val adapter = activity.pagerAdapter ?: return
        val index = adapter.pages.indexOfFirst { it.type == PageType.FOLDERS }
        if (index == -1) return
        // ViewPager2 tags each page's fragment "f" plus its item id.
        val fragment = activity.supportFragmentManager.findFragmentByTag("f" + adapter.getItemId(index))
        (fragment as? FolderFragment)?.updateList(folders)
    }
}

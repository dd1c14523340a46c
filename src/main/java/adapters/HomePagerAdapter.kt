/*
 * Feeds a ViewPager2 from the mutable pages list. Each PageItem's type picks the fragment class,
 * its args become the fragment's arguments, and its id serves as the pager's stable item id.
 * getItemId and containsItem both read ids from pages, so an entry replaced by one with a new id
 * makes the pager drop the old fragment and call createFragment again once it is notified. The
 * same list supplies the titles for the indicator.
 */
package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.ArtistsFragment
import com.callaza.horizon.ui.FolderFragment
import com.callaza.horizon.ui.GenreDetailFragment
import com.callaza.horizon.ui.GenreFragment
import com.callaza.horizon.ui.PlayListFragment
import com.callaza.horizon.ui.album.AlbumDetailFragment
import com.callaza.horizon.ui.album.AlbumsFragment
import com.callaza.horizon.ui.allsongs.AllSongsFragment
import com.callaza.horizon.ui.artist.ArtistDetailFragment
import com.viewpagerindicator.TitlePageIndicator
import com.viewpagerindicator.TitleProvider

import model.PageItem
import pages.PageType

/**
 * The home's six pages: genres, artists, albums, all songs, playlists and folders. A detail page
 * put in a list's place (NewHomeActivity.replacePagerItem) brings its own item id, so the pager
 * makes its fragment anew; its title stays that of the list it stands for in the [TitlePageIndicator].
 */
class HomePagerAdapter(private val activity: FragmentActivity) : FragmentStateAdapter(activity), TitleProvider {
    /**
     * Starts with the six list pages in tab order, each with null args. Indexes here are pager
     * positions, and whoever changes the list notifies the adapter.
     */
    val pages: MutableList<PageItem> = mutableListOf(
        PageItem(PageType.GENRE, null),
        PageItem(PageType.ARTISTS, null),
        PageItem(PageType.ALBUMS, null),
        PageItem(PageType.ALL_SONGS, null),
        PageItem(PageType.PLAYLISTS, null),
        PageItem(PageType.FOLDERS, null)
    )

    override fun getItemCount(): Int = pages.size

    /**
     * FragmentStateAdapter keys each fragment and its saved state by this id, so two entries
     * sharing an id would share that key.
     */
    override fun getItemId(position: Int): Long = pages[position].id

    /**
     * This is paired with getItemId, as FragmentStateAdapter needs when ids are not plain
     * positions. An id that is no longer in pages tells the pager it may remove that fragment.
     */
    override fun containsItem(itemId: Long): Boolean = pages.any { it.id == itemId }

    override fun createFragment(position: Int): Fragment {
        val page = pages[position]
        // The when is exhaustive over PageType, so adding a new type stops compilation here until
        // the type has a fragment.
        val fragment = when (page.type) {
            PageType.GENRE -> GenreFragment()
            PageType.ARTISTS -> ArtistsFragment()
            PageType.ALBUMS -> AlbumsFragment()
            PageType.ALL_SONGS -> AllSongsFragment()
            PageType.PLAYLISTS -> PlayListFragment()
            PageType.FOLDERS -> FolderFragment()
            PageType.GENRE_DETAIL -> GenreDetailFragment()
            PageType.ARTISTS_DETAIL -> ArtistDetailFragment()
            PageType.ALBUM_DETAIL -> AlbumDetailFragment()
        }
        fragment.arguments = page.args
        return fragment
    }

    /** Whether a page of [type] is in the pager. */
    fun containsPage(type: PageType): Boolean = pages.any { it.type == type }

    /**
     * Detail types reuse their list's title, so ALBUM_DETAIL at position 2 still shows the albums
     * title.
     */
    override fun getPageTitle(position: Int): CharSequence = activity.getString(
        when (pages[position].type) {
            PageType.GENRE, PageType.GENRE_DETAIL -> R.string.page_title_genres
            PageType.ARTISTS, PageType.ARTISTS_DETAIL -> R.string.page_title_artists
            PageType.ALBUMS, PageType.ALBUM_DETAIL -> R.string.page_title_albums
            PageType.ALL_SONGS -> R.string.page_title_all_songs
            PageType.PLAYLISTS -> R.string.page_title_playlists
            PageType.FOLDERS -> R.string.page_title_folders
        }
    )
}

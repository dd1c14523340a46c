/*
 * Launches the home over the songs that HomeScreen.writeSongs writes and checks where it opens:
 * the pager sits on item 3, titled "All Songs", that page is an AllSongsFragment, and its rows
 * name every written song.
 */
package com.callaza.horizon

import com.callaza.horizon.ui.allsongs.AllSongsFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start's path: the home comes up on its startup page, listing the synced songs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class HomeStartTest {
    @Test
    fun homeComesUpOnTheStartupPageWithTheSyncedSongsListed() {
        val activity = HomeScreen.launch(HomeScreen.writeSongs())

        // The startup page is all songs unless the settings name another.
        assertEquals(3, activity.pager!!.currentItem)
        assertEquals("All Songs", activity.pagerAdapter!!.getPageTitle(3))
        assertTrue(HomeScreen.shownPage(activity) is AllSongsFragment)
        val rows = HomeScreen.rows(activity)
        // Each title only has to appear inside some row's text, and the failure message prints
        // every row so that a missing title can be spotted.
        for (title in listOf("Amber Fields", "Harbour Lights", "Low Tide", "Northbound", "Paper Boats")) {
            assertTrue("$title in $rows", rows.any { it.contains(title) })
        }
    }
}

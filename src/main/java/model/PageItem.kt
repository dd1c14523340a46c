/*
 * Every item's id comes from one counter shared by all items.
 */
package model

import android.os.Bundle

import pages.PageType

/**
 * One page of the home pager: its type and the arguments its fragment is given. Every item gets an
 * id of its own, so a page swapped in at a position is told apart from the page it replaces.
 */
class PageItem(val type: PageType, val args: Bundle?) {
    val id: Long = nextId++

    companion object {
        // The counter starts at 0 each time the app runs, so ids are unique only within one run.
        private var nextId = 0L
    }
}

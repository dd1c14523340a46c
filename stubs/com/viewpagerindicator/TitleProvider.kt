/*
 * Stands in for part of com.viewpagerindicator (the ViewPagerIndicator library, not served): the
 * interface through which TitlePageIndicator asks a ViewPager2's adapter for its page titles.
 */
package com.viewpagerindicator

/** Implemented by a pager adapter whose pages have titles for a [TitlePageIndicator]. */
interface TitleProvider {
    /** The title of the page at [position]. */
    fun getPageTitle(position: Int): CharSequence
}

/*
 * Scales and fades each page by its distance from the centre; e.g. at position 0.5, half a page
 * off, the scale is 0.925 and the alpha is 0.75.
 */
package transformers

import android.view.View

import androidx.viewpager2.widget.ViewPager2

import kotlin.math.abs

/** Swipes between the home's pages with the page leaving fading out and shrinking a little. */
class HomePageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val distance = abs(position)
        // A page a full width or more away is only hidden, and its scale is left as last set.
        if (distance >= 1f) {
            page.alpha = 0f
        } else {
            val scale = 1f - distance * 0.15f
            page.scaleX = scale
            page.scaleY = scale
            page.alpha = 1f - distance * 0.5f
        }
    }
}

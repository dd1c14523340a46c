/*
 * Stands in for com.viewpagerindicator.TitlePageIndicator (the ViewPagerIndicator library, not
 * served): written from its callers. It shows a ViewPager2's page titles and follows the page.
 */
package com.viewpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.callaza.horizon.pro.R
import kotlin.math.abs

/**
 * A strip of page titles over a [ViewPager2]: the current page's title in the middle, its
 * neighbours' titles dimmed at the sides, sliding along as the pages are swiped. The titles come
 * from the pager's adapter, which implements [TitleProvider].
 */
class TitlePageIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Fixed colours from the app's resources; ViewPagerIndicator reads its selected and other
     * colours from XML attributes and styles, which this stub ignores.
     */
    private val selectedColor = ContextCompat.getColor(context, R.color.title_indicator_selected)
    private val otherColor = ContextCompat.getColor(context, R.color.title_indicator_other)
    private var viewPager: ViewPager2? = null

    /** The page at the left of the visible pager area, and how far (0..1) it has moved off. */
    private var position = 0
    private var positionOffset = 0f

    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            this@TitlePageIndicator.position = position
            this@TitlePageIndicator.positionOffset = positionOffset
            invalidate()
        }
    }

    /** Redraws when the adapter's pages (and so their titles) change. */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = invalidate()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = invalidate()
    }

    /** Sets the title text size in pixels. */
    fun setTextSize(size: Float) {
        paint.textSize = size
        requestLayout()
        invalidate()
    }

    fun setTypeface(typeface: Typeface) {
        paint.typeface = typeface
        requestLayout()
        invalidate()
    }

    /** Follows [pager] and shows the titles of its adapter, which must already be set. */
    fun setViewPager2(pager: ViewPager2) {
        viewPager?.let { old ->
            old.unregisterOnPageChangeCallback(pageCallback)
            old.adapter?.unregisterAdapterDataObserver(dataObserver)
        }
        viewPager = pager
        pager.registerOnPageChangeCallback(pageCallback)
        pager.adapter!!.registerAdapterDataObserver(dataObserver)
        position = pager.currentItem
        positionOffset = 0f
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val metrics = paint.fontMetrics
        val textHeight = (metrics.descent - metrics.ascent).toInt()
        val height = resolveSize(textHeight + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    /**
     * Draws only the titles and takes no touch input; ViewPagerIndicator also draws a footer line
     * and an underline or triangle under the selected title, clips titles at the edges, and
     * changes page on a tap or drag.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val adapter = viewPager?.adapter ?: return
        val titles = adapter as TitleProvider
        val metrics = paint.fontMetrics
        val baseline = paddingTop + (height - paddingTop - paddingBottom - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent
        val centre = width / 2f
        // A neighbour's title sits a third of the width away from the middle.
        val spacing = width / 3f
        val shown = position + positionOffset
        for (page in 0 until adapter.itemCount) {
            val distance = page - shown
            // Titles two or more pages away from the shown position are off the strip.
            if (abs(distance) >= 2f) continue
            paint.color = if (abs(distance) < 0.5f) selectedColor else otherColor
            canvas.drawText(titles.getPageTitle(page).toString(), centre + distance * spacing, baseline, paint)
        }
    }
}

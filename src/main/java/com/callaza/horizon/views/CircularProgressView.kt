/*
 * Draws a circular progress ring whose sweep follows percent; each setter calls invalidate so the
 * next frame redraws. onDraw fits the ring inside the padding, draws the full track in the end
 * colour at low alpha, then draws the gradient arc on a canvas rotated to start at 12 o'clock.
 */
package com.callaza.horizon.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View

/**
 * A ring that shows a song's progress: an arc of [percent] percent of the circle, clockwise from the
 * top, shaded from [fgColorStart] to [fgColorEnd], over a faint full ring.
 */
class CircularProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Not clamped: 50 sweeps 180 degrees, and values of 100 or more draw the whole circle.
     */
    var percent = 0
        set(value) {
            field = value
            invalidate()
        }
    var fgColorStart = 0
        set(value) {
            field = value
            invalidate()
        }
    var fgColorEnd = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Four density-independent pixels, for example 12 px at density 3.
     */
    private val strokeWidth = 4 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircularProgressView.strokeWidth
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircularProgressView.strokeWidth
        strokeCap = Paint.Cap.ROUND
    }
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half of the stroke falls outside the path, so the oval is pulled in by that much to stay
        // inside the view.
        val inset = strokeWidth / 2
        bounds.set(paddingLeft + inset, paddingTop + inset, width - paddingRight - inset, height - paddingBottom - inset)
        trackPaint.color = fgColorEnd
        // 0x33 is about 20% opacity; it is set after color because setting color replaces the
        // alpha.
        trackPaint.alpha = 0x33
        canvas.drawOval(bounds, trackPaint)
        // The gradient starts at 3 o'clock; the canvas is turned so that it starts at the top.
        arcPaint.shader = SweepGradient(bounds.centerX(), bounds.centerY(), fgColorStart, fgColorEnd)
        canvas.save()
        canvas.rotate(-90f, bounds.centerX(), bounds.centerY())
        // For example, percent 25 gives 360 × 25 / 100 = 90 degrees, a quarter ring.
        canvas.drawArc(bounds, 0f, 360f * percent / 100, false, arcPaint)
        // Undoes the rotation so later drawing is unaffected.
        canvas.restore()
    }
}

/*
 * Stands in for es.claucookie.miniequalizerlibrary.EqualizerView (the mini equalizer library, not
 * served): written from its callers. A small set of bars that bounce while a song plays.
 */
package es.claucookie.miniequalizerlibrary

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.callaza.horizon.pro.R

/**
 * Vertical bars standing on the bottom edge. [animateBars] makes each bar rise and fall at its own
 * pace; [stopBars] halts them and lets them rest low.
 */
class EqualizerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Colour comes from a fixed resource; the library reads foregroundColor from XML
        // attributes, which this stub ignores.
        color = ContextCompat.getColor(context, R.color.equalizer_bar)
    }

    /** Each bar's height as a fraction of the view's height. */
    private val levels = FloatArray(BAR_DURATIONS.size) { REST_LEVEL }
    private val animators = ArrayList<ValueAnimator>()

    /** Starts the bars moving; each bar keeps its own rhythm until [stopBars]. */
    fun animateBars() {
        if (animators.isNotEmpty()) return
        BAR_DURATIONS.forEachIndexed { bar, duration ->
            val animator = ValueAnimator.ofFloat(*BAR_STEPS).apply {
                this.duration = duration
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    levels[bar] = it.animatedValue as Float
                    invalidate()
                }
            }
            animators.add(animator)
            animator.start()
        }
    }

    /** Stops the bars and lowers them to their resting height. */
    fun stopBars() {
        animators.forEach { it.cancel() }
        animators.clear()
        levels.fill(REST_LEVEL)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = paddingLeft.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val innerHeight = height - paddingTop - paddingBottom
        // Bars and the gaps between them share the width equally.
        val slot = (width - paddingLeft - paddingRight) / (2f * levels.size - 1)
        levels.forEachIndexed { bar, level ->
            val x = left + bar * 2 * slot
            canvas.drawRect(x, bottom - level * innerHeight, x + slot, bottom, paint)
        }
    }

    /**
     * The periods are fixed here; the library takes its animation length from the animDuration
     * attribute.
     */
    private companion object {
        /** Each bar's period, so that the bars move out of step. */
        val BAR_DURATIONS = longArrayOf(600L, 450L, 750L)
        /** The heights a bar passes through in one period. */
        val BAR_STEPS = floatArrayOf(0.2f, 1f, 0.5f, 0.8f, 0.2f)
        const val REST_LEVEL = 0.2f
    }
}

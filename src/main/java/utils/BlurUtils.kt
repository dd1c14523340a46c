/*
 * Shrinks the image to a quarter of each side, then runs a horizontal and a vertical box-blur pass
 * in place over its packed ARGB pixels. Both passes check active once per line, so clearing it
 * from another thread abandons the work, and blur then gives null. Callers must set active to true
 * before calling.
 */
package utils

import android.content.Context
import android.graphics.Bitmap

/** Blurs bitmaps (a box blur over a scaled-down copy), for the backgrounds and the lock screen art. */
object BlurUtils {
    private const val SCALE = 0.25f
    private const val RADIUS = 6

    /** A blur runs while this is true; setting it false stops a running blur, which then gives null. */
    @JvmStatic
    @Volatile
    var active = false

    @JvmStatic
    fun blur(context: Context?, image: Bitmap?): Bitmap? {
        if (image == null) return null
        // E.g. 800x600 shrinks to 200x150; max(1, …) keeps a tiny image at least 1x1, since
        // createScaledBitmap rejects a zero size.
        val width = Math.max(1, Math.round(image.width * SCALE))
        val height = Math.max(1, Math.round(image.height * SCALE))
        // The copy is mutable, which setPixels needs, and ARGB_8888, which the packed-int channel
        // math assumes.
        val bitmap = Bitmap.createScaledBitmap(image, width, height, true).copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // A horizontal, then a vertical pass of a box blur.
        if (!boxBlur(pixels, width, height, 1, width) || !boxBlur(pixels, height, width, width, 1)) return null
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /** Averages each of [lines] lines of [length] pixels ([step] apart; lines [lineStep] apart) over the radius. */
    private fun boxBlur(pixels: IntArray, length: Int, lines: Int, step: Int, lineStep: Int): Boolean {
        val line = IntArray(length)
        for (l in 0 until lines) {
            if (!active) return false
            val start = l * lineStep
            // The line is copied out first, so every average reads original values and not ones
            // this pass has already written.
            for (i in 0 until length) line[i] = pixels[start + i * step]
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0
                // The window shrinks at the ends: with RADIUS 6, pixel 0 averages 7 pixels, and a
                // pixel in the middle averages 13.
                val from = Math.max(0, i - RADIUS)
                val to = Math.min(length - 1, i + RADIUS)
                for (j in from..to) {
                    val p = line[j]
                    // ushr reads the alpha without the sign extension that shr would give on the
                    // top byte.
                    a += p ushr 24; r += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff
                }
                val n = to - from + 1
                pixels[start + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
        return true
    }
}

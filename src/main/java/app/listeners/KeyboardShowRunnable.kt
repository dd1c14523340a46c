/*
 * Simulates a finger tap on an edit field so that it takes focus and opens the soft keyboard; the
 * sleep timer dialog posts it with a delay.
 */
package app.listeners

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText

/** Taps [field] (a touch down and up on it), which focuses it and brings up the keyboard. */
class KeyboardShowRunnable(val field: EditText) : Runnable {
    override fun run() {
        // Both events land at the field's own (0, 0), its top-left corner, since
        // dispatchTouchEvent takes the view's coordinates.
        field.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        )
        field.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0)
        )
    }
}

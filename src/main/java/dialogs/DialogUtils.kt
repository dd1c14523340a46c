/*
 * Sets a dialog's window background from a drawable resource, then shows it.
 */
package dialogs

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog

/** Dialog helpers. */
object DialogUtils {
    /** Shows [dialog] with the drawable [res] as its window background. */
    fun showWithBackground(dialog: AlertDialog, @DrawableRes res: Int) {
        // Dialog creates its window in its constructor, so it can be styled before show.
        dialog.window!!.setBackgroundDrawableResource(res)
        dialog.show()
    }
}

/*
 * One stateless instance serves every dialog, because it uses only the dialog passed to onClick.
 */
package app.allsongs.listeners

import android.content.DialogInterface

/** A dialog button that just closes the dialog. */
object DialogPositiveListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/*
 * Runs one action per dialog button, chosen by the type passed in. Only type 1 has an action; any
 * other type ignores the click and leaves the dialog open.
 */
package adapters

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.callaza.horizon.ui.home.NewHomeActivity

/** The home's dialog buttons. Type 1, the rating dialog's "sure": opens this app's store listing and closes the dialog. */
class DialogClickListener(
    private val activity: NewHomeActivity,
    private val dialog: AlertDialog,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            1 -> {
                // The market: scheme with this app's package name asks a store app to open its
                // listing.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "Couldn't open play store", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
        }
    }
}

/*
 * Turns the wave-gesture feature on or off by sending a local start or stop broadcast when its
 * boolean preference changes. On enabling, it also shows a hint dialog unless a stored flag in the
 * given preferences says to skip it. The dialog's "Hints" button goes to a listener built from the
 * fragment and prefs, while "Close" goes to a listener that receives the dialog's checkbox, so it
 * can record the "do not show again" choice. Turning the feature off sends only the stop broadcast
 * and shows no dialog.
 */
package app.listeners

import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.callaza.horizon.pro.R
import com.callaza.horizon.settingFragments.PlaybackSettingsFragment
import dialogs.DialogUtils

class WaveGestureToggleListener(val fragment: PlaybackSettingsFragment,val prefs: SharedPreferences) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val thisRef = fragment
        if (newValue as Boolean) {
            val enableWaveIntent = Intent("hand.wave.gesture.start")
            thisRef.localBroadcastManager.sendBroadcast(enableWaveIntent)
            // show hint
            if (!prefs.getBoolean("com.callaza.DO_NOT_SHOW_WAVE_GESTURE_DIALOG_KEY", false)) {
                val builder = AlertDialog.Builder(thisRef.requireContext())

                val inflater = LayoutInflater.from(thisRef.context)
                val view = inflater.inflate(R.layout.wave_gesture_dialog_view, null)
                val checkBox = view.findViewById<View>(R.id.dialog_do_not_show_again) as CheckBox

                builder.setView(view)
                // The dialog cannot be dismissed by back or outside taps, so it closes only
                // through one of its two buttons.
                builder.setCancelable(false)
                val waveGestureClickListener = WaveGestureDialogClickListener(thisRef, prefs)
                builder.setPositiveButton("Hints", waveGestureClickListener)
                builder.setNegativeButton("Close", DoNotShowAgainClickListener(checkBox, prefs, 0))
                val dialog: AlertDialog = builder.create()
                DialogUtils.showWithBackground(dialog, R.drawable.grad5)
            }
        } else {
            val disableWaveIntent = Intent("hand.wave.gesture.stop")
            thisRef.localBroadcastManager.sendBroadcast(disableWaveIntent)
        }
        // The change is always accepted, whichever way the toggle moved.
        return true
    }

}

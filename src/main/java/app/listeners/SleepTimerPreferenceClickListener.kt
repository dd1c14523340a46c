/*
 * Opens the sleep timer dialog when the timer preference is clicked. The dialog has three fields
 * for hours, minutes and seconds. The keyboard is raised on the hours field, and focus moves on as
 * each field fills. The Set and Reset listeners get the fields, the preference and the prefs, and
 * they do the work; this listener only builds and shows the dialog.
 */
package app.listeners

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.callaza.horizon.pro.R
import com.callaza.horizon.settingFragments.PlaybackSettingsFragment
import dialogs.DialogUtils

class SleepTimerPreferenceClickListener(val fragment: PlaybackSettingsFragment, val timerPref: Preference, val prefs: SharedPreferences) :Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val builder = AlertDialog.Builder(fragment.requireContext())
        val inflater = LayoutInflater.from(fragment.activity)
        // Inflated with no parent, as it becomes the dialog's whole view.
        val view = inflater.inflate(R.layout.sleep_timer_view, null)
        val hoursEdit = view.findViewById<View>(R.id.sleep_timer_hrs) as EditText
        // The immediate keyboard request below runs before the dialog is shown. This delayed one
        // runs 200 ms after it is shown.
        Handler().postDelayed(KeyboardShowRunnable(hoursEdit), 200)
        val imm =
            fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT is only a hint that the input method may ignore; the delayed tap above is
        // the other path to the keyboard.
        imm.showSoftInput(hoursEdit, InputMethodManager.SHOW_IMPLICIT)
        val minutesEdit =
            view.findViewById<View>(R.id.sleep_timer_min) as EditText
        val secondsEdit =
            view.findViewById<View>(R.id.sleep_timer_sec) as EditText
        // Focus chains from hours to minutes to seconds as each field reaches two characters.
        hoursEdit.addTextChangedListener(HoursFieldWatcher(minutesEdit))
        // Seconds has no watcher, so focus stays there once it fills.
        minutesEdit.addTextChangedListener(MinutesFieldWatcher(secondsEdit))
        builder.setView(view)
        // The dialog can't be cancelled, so it closes only through Set or Reset. Both buttons
        // receive all three fields, the timer preference and the prefs.
        builder.setCancelable(false)
        builder.setPositiveButton("Set",SleepTimerClickListener(hoursEdit, minutesEdit, secondsEdit, fragment, timerPref, prefs))
        builder.setNegativeButton("Reset",SleepTimerResetListener(fragment, hoursEdit, minutesEdit, secondsEdit, timerPref, prefs))
        val dialog: AlertDialog = builder.create()
        DialogUtils.showWithBackground(dialog, R.drawable.grad5)
        // Returning true marks the click as handled, so the preference does nothing else with it.
        return true
    }

}

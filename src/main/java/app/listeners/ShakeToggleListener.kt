/*
 * Reacts to the shake-option list preference by broadcasting an enable or disable request locally
 * and rewriting a summary preference with the chosen title.
 */
package app.listeners

import android.content.Intent
import androidx.preference.Preference
import com.callaza.horizon.pro.R
import com.callaza.horizon.settingFragments.PlaybackSettingsFragment

class ShakeToggleListener(
    val fragment: PlaybackSettingsFragment,
    val summaryPref: Preference?,
    val titles: Array<out String>
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {

        val index = Integer.parseInt(newValue as String)
        val shakeIntent = Intent("com.callaza.TOGGLE_SHAKE_DETECTION")
        // Index 3 alone turns shake detection off; every other index sends true.
        if (index == 3)
            shakeIntent.putExtra("enable_shake", false)
        else
            shakeIntent.putExtra("enable_shake", true)

        // The broadcast goes through the fragment's local manager, so only receivers inside this
        // app get it.
        fragment.localBroadcastManager.sendBroadcast(shakeIntent)

        // The same index selects the title, so it must be valid for the titles array.
        summaryPref?.summary = fragment.getString(R.string.pref_shake_option_summary) + titles[index]
        return true
    }

}

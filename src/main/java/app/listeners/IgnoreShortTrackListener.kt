/*
 * Updates a separate summary preference when the short-track list preference changes, appending
 * the chosen label to a fixed summary string.
 */
package app.listeners

import androidx.preference.Preference
import com.callaza.horizon.pro.R
import com.callaza.horizon.settingFragments.PlaybackSettingsFragment

class IgnoreShortTrackListener(
    val values: Array<out String>,
    val summaryPref: Preference?,
    val fragment: PlaybackSettingsFragment
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {

        // The stored value is an index string, so "0" selects values[0].
        val selectedValue = values[Integer.parseInt(newValue as String)]
        // A null summary preference skips the update, but the change is still accepted.
        summaryPref?.summary = fragment.getString(R.string.ignore_short_track_summary) + selectedValue
        return true
    }

}

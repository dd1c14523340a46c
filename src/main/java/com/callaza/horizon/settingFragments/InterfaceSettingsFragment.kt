/*
 * Loads the interface preference screen and attaches a listener to each item that needs one. Every
 * lookup uses !!, so each key must exist in pref_interface or the screen fails to open.
 */
package com.callaza.horizon.settingFragments

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import app.listeners.ActionListener
import app.listeners.EventListener
import app.listeners.InterfaceItemListener
import app.listeners.InterfacePreferenceListener
import app.listeners.SkinsClickListener
import com.callaza.horizon.pro.R

/**
 * Interface settings: skin, background image and blur, full screen, startup page and album art.
 * Background changes refresh the settings host's background.
 */
class InterfaceSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run before the findPreference calls, which return null until the screen is loaded.
        setPreferencesFromResource(R.xml.pref_interface, rootKey)
        findPreference<Preference>("skin_activity")!!.onPreferenceClickListener = SkinsClickListener(this, 0)
        findPreference<Preference>("pref_key_show_background_image")!!.onPreferenceChangeListener =
            InterfaceItemListener(this)
        findPreference<Preference>("pref_key_blur_background")!!.onPreferenceChangeListener =
            InterfacePreferenceListener(this, 0)
        findPreference<Preference>("pref_key_full_screen")!!.onPreferenceChangeListener = EventListener(this)

        val startupScreens = resources.getStringArray(R.array.startup_screens)
        val startupScreenPref = findPreference<ListPreference>("pref_key_startup_screen")!!
        startupScreenPref.onPreferenceChangeListener = ActionListener(startupScreens)
        // The stored value is taken as an index into startup_screens, so it must be a whole-number
        // string within the array's range; a value of "2" shows the third entry as the summary.
        startupScreenPref.summary = startupScreens[startupScreenPref.value.toInt()]
    }
}

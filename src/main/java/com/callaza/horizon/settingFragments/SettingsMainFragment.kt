/*
 * Loads the main preference screen and gives each of its four items a click listener built from
 * this fragment. Each key is looked up with !!, so a key missing from pref_main stops the screen
 * from opening.
 */
package com.callaza.horizon.settingFragments

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import app.listeners.AboutClickListener
import app.listeners.ActionListener
import app.listeners.HintsClickListener
import app.listeners.SkinsClickListener
import callbacks.ActionCallback
import com.callaza.horizon.pro.R

/**
 * The first settings screen: links to the interface and playback screens, hints, about, rating and
 * sharing the app.
 */
class SettingsMainFragment : PreferenceFragmentCompat() {
    @JvmField
    var actionCallback: ActionCallback? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_main, rootKey)
        findPreference<Preference>("hints_activity")!!.onPreferenceClickListener = HintsClickListener(this)
        findPreference<Preference>("about_activity")!!.onPreferenceClickListener = AboutClickListener(this)
        findPreference<Preference>("rate_this_app")!!.onPreferenceClickListener = SkinsClickListener(this, 1)
        findPreference<Preference>("share_this_app")!!.onPreferenceClickListener = ActionListener(this)
    }
}

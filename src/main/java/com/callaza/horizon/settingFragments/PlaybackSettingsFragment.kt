/*
 * Loads the playback preference screen, wires each item's listener and fills the summaries from
 * the values stored now. The listeners get this fragment, and several also get the shared
 * preferences. The broadcast manager is set in onCreatePreferences, before any listener can run.
 */
package com.callaza.horizon.settingFragments

import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import app.listeners.IgnoreShortTrackListener
import app.listeners.ShakeToggleListener
import app.listeners.SleepTimerPreferenceClickListener
import app.listeners.WaveGestureToggleListener
import com.callaza.horizon.Utility
import com.callaza.horizon.pro.R

import java.util.Calendar

/**
 * Playback settings: sleep timer, shake action, hand wave, ignoring short tracks, crossfades and
 * fades. Changes the service must follow at once are sent on [localBroadcastManager].
 */
class PlaybackSettingsFragment : PreferenceFragmentCompat() {
    /**
     * lateinit, so reading it before onCreatePreferences has run throws.
     */
    lateinit var localBroadcastManager: LocalBroadcastManager

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_playback, rootKey)
        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        val prefs = preferenceManager.sharedPreferences

        val timerPref = findPreference<Preference>("pref_key_sleep_timer")!!
        timerPref.onPreferenceClickListener = SleepTimerPreferenceClickListener(this, timerPref, prefs)
        // The time left is the stored duration less the time passed since it was set.
        val timerLength = prefs.getLong("SLEEP_TIMER_TIME_KEY", -1)
        // With a 1,800,000 ms timer saved 600,000 ms ago, timeLeft is 1,200,000 and the summary
        // shows that much time left. An unset timer (-1), or one that has already run out
        // (timeLeft at or below 0), shows not set.
        val timeLeft = timerLength - (Calendar.getInstance().timeInMillis -
                prefs.getLong("SLEEP_TIMER_SAVING_TIME_KEY", -1))
        timerPref.summary = if (timerLength != -1L && timeLeft > 0)
            Utility.makeTimeString(requireContext(), timeLeft) + " left"
        else
            "not set"

        findPreference<Preference>("pref_key_hand_wave")!!.onPreferenceChangeListener =
            WaveGestureToggleListener(this, prefs)

        val shakeTitles = resources.getStringArray(R.array.shake_options)
        val shakePref = findPreference<ListPreference>("pref_key_shake_option")!!
        shakePref.onPreferenceChangeListener = ShakeToggleListener(this, shakePref, shakeTitles)
        // The stored shake value is read as an index into shake_options, and that title is
        // appended to the summary text, so the value must be a whole-number string within the
        // array's range.
        shakePref.summary = getString(R.string.pref_shake_option_summary) + shakeTitles[shakePref.value.toInt()]

        val shortTrackValues = resources.getStringArray(R.array.ignore_short_tracks)
        val shortTrackPref = findPreference<ListPreference>("pref_key_ignore_short_tracks")!!
        shortTrackPref.onPreferenceChangeListener = IgnoreShortTrackListener(shortTrackValues, shortTrackPref, this)
        // The same index rule holds for ignore_short_tracks: a stored "1" appends the array's
        // second entry.
        shortTrackPref.summary =
            getString(R.string.ignore_short_track_summary) + shortTrackValues[shortTrackPref.value.toInt()]
    }
}

/*
 * Wraps the default SharedPreferences of the given context, looked up once when the repository is
 * built.
 */
package repository

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

/** The app's settings and state, kept in the default shared preferences. */
class PrefsRepository(context: Context) {
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}

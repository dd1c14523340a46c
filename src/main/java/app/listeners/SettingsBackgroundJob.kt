/*
 * Gives coroutines a suspend entry point that casts the held fragment and applies the settings
 * screen background.
 */
package app.listeners

import androidx.fragment.app.Fragment
import com.callaza.horizon.settingFragments.SettingsActivity

class SettingsBackgroundJob (private val fragment: Fragment) {
    suspend fun run () {

        val activity = fragment as SettingsActivity
        activity.setBackground()
    }
}

/*
 * Stacks the settings fragments on top of the current activity content instead of starting a new
 * activity.
 */
package base

import android.view.View
import androidx.fragment.app.FragmentActivity

import com.callaza.horizon.pro.R
import com.callaza.horizon.settingFragments.SettingsActivity
import com.callaza.horizon.settingFragments.SettingsMainFragment

/**
 * Opens the settings over the whole activity: the host under the tag "FRAGMENT_TAG" with the main
 * settings screen in it, both in the activity's fragment manager and on its back stack, so that
 * Back closes them together.
 */
class OpenSettingsClickListener(private val activity: FragmentActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // One transaction with one back-stack entry holds both adds: the host first, then the main
        // screen into R.id.settings_fragment.
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SettingsActivity(), "FRAGMENT_TAG")
            .add(R.id.settings_fragment, SettingsMainFragment())
            .addToBackStack(null)
            .commit()
    }
}

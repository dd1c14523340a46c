/*
 * Handles a preference click in the main settings fragment: it starts the Hints activity, with the
 * fragment's activity as context, and returns true so the click counts as handled.
 */
package app.listeners;

import android.content.Intent;

import androidx.preference.Preference;

import com.callaza.horizon.Hints;
import com.callaza.horizon.settingFragments.SettingsMainFragment;

public final class HintsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsMainFragment fragment;

    public HintsClickListener(SettingsMainFragment settingsMainFragment) {
        this.fragment = settingsMainFragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        SettingsMainFragment fragment = this.fragment;
        fragment.startActivity(new Intent(fragment.getActivity(), Hints.class));
        return true;
    }
}

/*
 * Handles an album detail item click by playing the album's songs from the clicked position. It
 * also handles a preference click chosen by type: type 0 opens the skins screen from the interface
 * settings, and any other type opens this app's store listing from the main settings. target must
 * be the fragment type that the callback casts it to.
 */
package app.listeners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.callaza.horizon.settingFragments.InterfaceSettingsFragment;
import com.callaza.horizon.settingFragments.SettingsMainFragment;
import com.callaza.horizon.ui.SkinsActivity;
import com.callaza.horizon.ui.album.AlbumDetailFragment;

import com.callaza.horizon.interfaces.CustomOnClickListener;

public final class SkinsClickListener implements Preference.OnPreferenceClickListener, CustomOnClickListener {
    public final int type;
    public final Object target;

    public SkinsClickListener(Fragment fragment, int i) {
        this.type = i;
        this.target = fragment;
    }

    @Override // CustomOnClickListener
    public final void onItemClick(View view, int i) {
        AlbumDetailFragment albumDetailFragment = (AlbumDetailFragment) this.target;
        albumDetailFragment.getViewModel().playSongs(albumDetailFragment.songs, i);
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.type) {
            case 0:
                InterfaceSettingsFragment interfaceSettingsFragment = (InterfaceSettingsFragment) this.target;
                interfaceSettingsFragment.startActivity(new Intent(interfaceSettingsFragment.getActivity(), SkinsActivity.class));
                return true;
            default:
                SettingsMainFragment settingsMainFragment = (SettingsMainFragment) this.target;
                // The store listing of this app's own id.
                Uri parse = Uri.parse("market://details?id=" + settingsMainFragment.requireContext().getPackageName());
                // This is a VIEW intent on a market: URI. If no installed activity handles it,
                // startActivity throws ActivityNotFoundException and the catch below runs.
                Intent intent = new Intent("android.intent.action.VIEW", parse);
                try {
                    settingsMainFragment.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException unused) {
                    // Toast duration 0 is Toast.LENGTH_SHORT. True is returned even when the
                    // listing could not be opened.
                    Toast.makeText(settingsMainFragment.getActivity(), "Couldn't open play store", 0).show();
                    return true;
                }
        }
    }
}

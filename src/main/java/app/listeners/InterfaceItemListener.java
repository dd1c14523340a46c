/*
 * Serves two callbacks, each casting target to its own fragment type. A preference change in the
 * interface settings schedules an InterfaceLaunchRunnable on the settings host fragment's view. A
 * long click on an album detail item records the position and opens that fragment's context menu.
 */
package app.listeners;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.callaza.horizon.settingFragments.InterfaceSettingsFragment;
import com.callaza.horizon.settingFragments.SettingsActivity;
import com.callaza.horizon.ui.album.AlbumDetailFragment;

import com.callaza.horizon.interfaces.CustomOnLongClickListener;
import menu.ContextMenu;

public final class InterfaceItemListener implements Preference.OnPreferenceChangeListener, CustomOnLongClickListener {
    public final Object target;

    public InterfaceItemListener(Fragment fragment) {
        this.target = fragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        InterfaceSettingsFragment interfaceSettingsFragment = (InterfaceSettingsFragment) this.target;
        Fragment findFragmentByTag = interfaceSettingsFragment.getParentFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        // The host is the fragment tagged FRAGMENT_TAG in the parent fragment manager. The
        // runnable is posted 100 ms later only when that fragment is a SettingsActivity with a
        // view. Every path returns true, so the changed value is kept.
        if (findFragmentByTag instanceof SettingsActivity) {
            View view = ((SettingsActivity) findFragmentByTag).getView();
            if (view != null) {
                view.postDelayed(new InterfaceLaunchRunnable(interfaceSettingsFragment, findFragmentByTag), 100L);
                return true;
            }
        } else {
            return true;
        }
        return true;
    }

    @Override // CustomOnLongClickListener
    public final void onLongClick(View view, int i) {
        AlbumDetailFragment albumDetailFragment = (AlbumDetailFragment) this.target;
        albumDetailFragment.selectedPosition = i;
        ContextMenu contextMenu = albumDetailFragment.contextMenu;
        contextMenu.show(view);
    }
}

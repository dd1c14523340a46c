/*
 * Routes three kinds of callback to a fragment. An item click plays the all-songs list from the
 * clicked position, a long click on a genre item opens its context menu, and a preference click
 * opens the about screen. Each callback casts target to a different fragment type, so an instance
 * only works for the callback that matches the fragment it was built with.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.callaza.horizon.settingFragments.SettingsMainFragment;
import com.callaza.horizon.ui.AboutActivity;
import com.callaza.horizon.ui.GenreFragment;
import com.callaza.horizon.ui.allsongs.AllSongsFragment;
import com.callaza.horizon.ui.home.HomeViewModel;

import adapters.AllSongsAdapter;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.interfaces.CustomOnLongClickListener;
import menu.ContextMenu;

public final class AboutClickListener implements Preference.OnPreferenceClickListener, CustomOnLongClickListener, CustomOnClickListener {
    public final Object target;

    public AboutClickListener(Fragment fragment) {
        this.target = fragment;
    }

    @Override // CustomOnClickListener
    public final void onItemClick(View view, int i) {
        AllSongsFragment allSongsFragment = (AllSongsFragment) this.target;
        HomeViewModel viewModel = allSongsFragment.getViewModel();
        AllSongsAdapter adapter = allSongsFragment.songAdapter;
        // When no adapter is set yet, a null song list is passed along with the position.
        viewModel.playSongs(adapter != null ? adapter.songs : null, i);
    }

    @Override // CustomOnLongClickListener
    public final void onLongClick(View view, int i) {
        GenreFragment genreFragment = (GenreFragment) this.target;
        genreFragment.selectedPosition = i;
        ContextMenu contextMenu = genreFragment.contextMenu;
        if (contextMenu != null) {
            contextMenu.show(view);
        }
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        SettingsMainFragment settingsMainFragment = (SettingsMainFragment) this.target;
        settingsMainFragment.startActivity(new Intent(settingsMainFragment.getActivity(), AboutActivity.class));
        // Returning true marks the preference click as handled.
        return true;
    }
}

/*
 * Combines a preference-change handler with a lifecycle Observer whose behaviour is chosen by
 * type. A preference change in the interface settings posts an InterfaceLaunchTask on the settings
 * host fragment's view after 100 ms. An observed value refills an AlbumsFragment's adapter for
 * type 1. For any other type it launches a coroutine that runs ShowArtworkTask on NewHomeActivity.
 * target must have the type that the callback in use casts it to.
 */
package app.listeners;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import com.callaza.horizon.settingFragments.InterfaceSettingsFragment;
import com.callaza.horizon.settingFragments.SettingsActivity;
import com.callaza.horizon.ui.album.AlbumsFragment;
import com.callaza.horizon.ui.home.NewHomeActivity;

import java.util.List;

import adapters.AlbumListAdapter;
import androidx.lifecycle.LifecycleOwnerKt;
import homeui.ShowArtworkTask;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class InterfacePreferenceListener implements Preference.OnPreferenceChangeListener, Observer {
    public final int type;
    public final Object target;

    public InterfacePreferenceListener(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        InterfaceSettingsFragment fragment = (InterfaceSettingsFragment) this.target;
        Fragment findFragmentByTag = fragment.getParentFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        // Only a SettingsActivity with a view gets the task. True is returned on every path, so
        // the preference change is always accepted.
        if (findFragmentByTag instanceof SettingsActivity) {
            View view = ((SettingsActivity) findFragmentByTag).getView();
            if (view != null) {
                view.postDelayed(new InterfaceLaunchTask(fragment, findFragmentByTag), 100L);
                return true;
            }
        } else {
            return true;
        }
        return true;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        switch (this.type) {
            case 1:
                AlbumsFragment albumsFragment = (AlbumsFragment) this.target;
                List list = (List) obj;
                AlbumListAdapter albumListAdapter = albumsFragment.adapter;
                if (albumListAdapter != null) {
                    // The adapter's list is cleared and refilled in place, then fully redrawn.
                    // With no adapter yet, the observed list is dropped.
                    albumListAdapter.albums.clear();
                    albumListAdapter.albums.addAll(list);
                    albumListAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            default:
                NewHomeActivity newHomeActivity = (NewHomeActivity) this.target;
                Integer num = (Integer) obj;
                // The observed Integer goes to ShowArtworkTask inside the activity's lifecycle
                // scope, and the lambda returns Unit as the coroutine's result.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(newHomeActivity), EmptyCoroutineContext.INSTANCE,
                        CoroutineStart.DEFAULT, (scope, continuation) -> {
                            new ShowArtworkTask(newHomeActivity, num).run();
                            return Unit.INSTANCE;
                        });
                return;
        }
    }
}

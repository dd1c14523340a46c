package app.listeners;

import androidx.fragment.app.Fragment;

import com.callaza.horizon.settingFragments.InterfaceSettingsFragment;

import coroutine.CoroutineLauncher;
import scope.LifecycleScope;

/**
 * Posted by InterfacePreferenceListener. It launches SettingsStartupJob in the settings fragment's
 * lifecycle scope, for the host fragment.
 */
public final class InterfaceLaunchTask implements java.lang.Runnable {

    public final InterfaceSettingsFragment fragment;

    public final Fragment hostFragment;

    public InterfaceLaunchTask(InterfaceSettingsFragment interfaceSettingsFragment, Fragment hostFragment) {
        this.fragment = interfaceSettingsFragment;
        this.hostFragment = hostFragment;
    }

    @Override
    public final void run() {
        InterfaceSettingsFragment interfaceSettingsFragment = this.fragment;

        Fragment hostFragment = this.hostFragment;

        CoroutineLauncher.launch(LifecycleScope.of(interfaceSettingsFragment), null, null, new SettingsStartupJob(hostFragment, null), 3, null);
    }
}

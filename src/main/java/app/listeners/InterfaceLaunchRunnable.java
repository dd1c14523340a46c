/*
 * Posted from InterfaceItemListener, this starts a coroutine in the interface settings fragment's
 * lifecycle scope that runs a SettingsBackgroundJob for the host fragment, so the coroutine is
 * tied to that fragment's lifecycle.
 */
package app.listeners;

import androidx.fragment.app.Fragment;

import com.callaza.horizon.settingFragments.InterfaceSettingsFragment;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class InterfaceLaunchRunnable implements java.lang.Runnable {

    public final InterfaceSettingsFragment fragment;

    public final Fragment hostFragment;

    public InterfaceLaunchRunnable(
            InterfaceSettingsFragment interfaceSettingsFragment, Fragment hostFragment) {
        this.fragment = interfaceSettingsFragment;
        this.hostFragment = hostFragment;
    }

    @Override
    public final void run() {
        InterfaceSettingsFragment fragment = this.fragment;

        // The coroutine's own continuation is handed to run, and run's return value becomes the
        // lambda's result.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, continuation) -> new SettingsBackgroundJob(hostFragment).run(continuation));
    }
}

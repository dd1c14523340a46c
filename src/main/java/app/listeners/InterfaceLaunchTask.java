/*
 * Posted from InterfacePreferenceListener, this works like InterfaceLaunchRunnable but runs a
 * SettingsStartupJob. The coroutine is launched in the interface settings fragment's lifecycle
 * scope with no extra context and the default start mode.
 */
package app.listeners;

import androidx.fragment.app.Fragment;

import com.callaza.horizon.settingFragments.InterfaceSettingsFragment;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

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

        // The field is copied to a local, so the lambda captures this value and not the enclosing
        // instance.
        Fragment hostFragment = this.hostFragment;

        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(interfaceSettingsFragment), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, continuation) -> new SettingsStartupJob(hostFragment).run(continuation));
    }
}

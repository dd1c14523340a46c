/*
 * Handles the wave gesture dialog button. It opens the Hints activity with SCROLL_TO_BOTTOM_KEY
 * set to true, then stores the same do-not-show flag that type 0 of DoNotShowAgainClickListener
 * writes. Here the flag is stored on every click, with no checkbox involved.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.callaza.horizon.Hints;
import com.callaza.horizon.settingFragments.PlaybackSettingsFragment;

public final class WaveGestureDialogClickListener implements DialogInterface.OnClickListener {
    public final PlaybackSettingsFragment fragment;
    public final SharedPreferences prefs;

    public WaveGestureDialogClickListener(PlaybackSettingsFragment fragment, SharedPreferences prefs) {
        this.fragment = fragment;
        this.prefs = prefs;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        PlaybackSettingsFragment fragment = this.fragment;
        SharedPreferences prefs = this.prefs;
        Intent intent = new Intent(fragment.getContext(), Hints.class);
        intent.putExtra("com.callaza.SCROLL_TO_BOTTOM_KEY", true);
        fragment.startActivity(intent);
        prefs.edit().putBoolean("com.callaza.DO_NOT_SHOW_WAVE_GESTURE_DIALOG_KEY", true).apply();
    }
}

/*
 * Undoes a sleep timer from the dialog's Reset button. It is given the same fields, preference and
 * prefs as the Set listener, all once at construction. The whole reset happens in one click, and
 * no state is kept between clicks.
 */
package app.listeners;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.Preference;

import com.callaza.horizon.settingFragments.PlaybackSettingsFragment;

/**
 * "Reset" of the sleep timer dialog: cancels the alarm SleepTimerClickListener set, clears the
 * fields and the stored duration, and shows "not set".
 */
public final class SleepTimerResetListener implements DialogInterface.OnClickListener {
    public final PlaybackSettingsFragment fragment;
    public final EditText hour;
    public final EditText min;
    public final EditText sec;
    public final Preference timerPreference;
    public final SharedPreferences prefs;

    public SleepTimerResetListener(PlaybackSettingsFragment fragment, EditText hour, EditText min, EditText sec, Preference timerPreference, SharedPreferences prefs) {
        this.fragment = fragment;
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        this.timerPreference = timerPreference;
        this.prefs = prefs;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The activity is the context for both the alarm service and the PendingIntent;
        // getActivity gives null once the fragment is detached.
        Context context = fragment.getActivity();
        AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same action, request code and flags as the alarm that was set, so this finds it.
        Intent intent = new Intent("com.callaza.ACTION_SET_ALART_AT_TIME");
        // cancel removes any alarm whose intent matches this one; when no alarm is set, it does
        // nothing.
        aManager.cancel(PendingIntent.getBroadcast(context, 303, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        hour.setText("");
        min.setText("");
        sec.setText("");
        timerPreference.setSummary("not set");
        // Removing the key, rather than storing zero, leaves it absent for anything that reads it
        // with a default.
        prefs.edit().remove("SLEEP_TIMER_TIME_KEY").apply();
        dialogInterface.dismiss();
    }
}

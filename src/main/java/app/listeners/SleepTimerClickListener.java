/*
 * Handles the sleep timer dialog. It reads hours, minutes and seconds from three fields, shows the
 * duration in the preference summary and sets a one-shot alarm that broadcasts the timer action
 * when the duration has passed. It then saves the duration and the moment it was set. All three
 * fields must hold text; otherwise the summary reads not set and nothing is scheduled.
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

import java.util.Calendar;

import com.callaza.horizon.Utility;

public final class SleepTimerClickListener implements DialogInterface.OnClickListener {
    public final EditText hour;
    public final EditText min;
    public final EditText sec;
    public final PlaybackSettingsFragment fragment;
    public final Preference timerPreference;
    public final SharedPreferences prefs;

    public SleepTimerClickListener(EditText hour, EditText min, EditText sec, PlaybackSettingsFragment fragment, Preference timerPreference, SharedPreferences prefs) {
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        this.fragment = fragment;
        this.timerPreference = timerPreference;
        this.prefs = prefs;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditText hour = this.hour;
        EditText min = this.min;
        EditText sec = this.sec;
        PlaybackSettingsFragment fragment = this.fragment;
        Preference timerPreference = this.timerPreference;
        SharedPreferences prefs = this.prefs;
        if (hour.length() <= 0 || min.length() <= 0 || sec.length() <= 0) {
            timerPreference.setSummary("not set");
            return;
        }
        int hours = Integer.parseInt(hour.getText().toString());
        int minutes = Integer.parseInt(min.getText().toString());
        // For 1 h, 30 min and 15 s this gives 15,000 + 1,800,000 + 3,600,000 = 5,415,000 ms.
        long durationMs = (Integer.parseInt(sec.getText().toString()) * 1000) + (minutes * 60 * 1000) + (hours * 3600 * 1000);
        timerPreference.setSummary(Utility.makeTimeString(fragment.getActivity(), durationMs) + " left");
        Context context = fragment.getActivity();
        Intent intent = new Intent("com.callaza.ACTION_SET_ALART_AT_TIME");
        AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The fixed request code 303 and the same action match the earlier PendingIntent. Setting
        // an alarm with an equal PendingIntent replaces the earlier alarm, so only one sleep timer
        // is pending at a time.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 303, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC does not wake the device, so a timer that ends while the device sleeps fires on the
        // next wake.
        aManager.set(AlarmManager.RTC, System.currentTimeMillis() + durationMs, pIntent);
        prefs.edit().putLong("SLEEP_TIMER_TIME_KEY", durationMs).apply();
        // Together the two keys give the end time, which is the saving time plus the duration.
        prefs.edit().putLong("SLEEP_TIMER_SAVING_TIME_KEY", Calendar.getInstance().getTimeInMillis()).apply();
    }
}

/*
 * Sets and cancels exact wall-clock alarms that start a service for a work spec, each under an
 * integer alarm id. scheduleAlarm reuses the id already recorded for the work spec, cancelling and
 * then re-setting its alarm. Otherwise it takes the next value of a counter kept in the preference
 * store and records that id for the work spec. cancelAlarm and setExactAlarm build the
 * PendingIntent from the same request code and intent, so each matches alarms made by the other.
 */
package app.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.work.impl.WorkDatabase;

import logging.Logger;

import model.IntPreference;
import model.PreferenceDao;
import model.PreferenceDaoImpl;
import model.SystemIdInfo;
import model.SystemIdInfoDao;

import work.WorkManagerTask;

import workutil.AlarmLock;

public class AlarmScheduler {
    public static final String TAG = Logger.tagFor("Alarms");

    // Reuses the alarm id stored for the work spec, or allocates the next one, then sets the alarm.
    public static void scheduleAlarm(Context cc,
                                     WorkManagerTask task,
                                     String workSpecId,
                                     long triggerAtMillis) {
        WorkDatabase db = task.workDatabase;
        SystemIdInfoDao systemIdInfoDao = (SystemIdInfoDao) db.r();
        SystemIdInfo sysInfo = systemIdInfoDao.getSystemIdInfo(workSpecId);
        if (sysInfo != null) {
            int alarmId = sysInfo.systemId;
            // Cancelling before setting under the same id replaces the earlier alarm instead of
            // leaving two behind.
            cancelAlarm(cc, workSpecId, alarmId);
            setExactAlarm(cc, workSpecId, alarmId, triggerAtMillis);
        } else {
            // Alarm ids count up from 0 and wrap back to 0 after Integer.MAX_VALUE.
            int id;
            // The counter is read and advanced under the AlarmLock class monitor, so two callers
            // in this process cannot take the same id. db.j() sits in finally, so it runs even
            // when a DAO call throws.
            synchronized (AlarmLock.class) {
                db.a();
                db.i();
                try {
                    Long nextId = ((PreferenceDaoImpl) db.q()).getLongValue("next_alarm_manager_id");
                    // id is the value handed out now, and the stored counter becomes id + 1. With
                    // nothing stored, the first alarm gets 0 and 1 is stored; a stored 5 gives id
                    // 5 and stores 6.
                    id = nextId != null ? nextId.intValue() : 0;
                    int minId = 0;
                    int maxId = Integer.MAX_VALUE;
                    int nextId1;
                    if (id == maxId) {
                        nextId1 = minId;
                    } else {
                        nextId1 = id + 1;
                    }
                    PreferenceDao dao = db.q();
                    IntPreference pref = new IntPreference("next_alarm_manager_id", nextId1);
                    ((PreferenceDaoImpl) dao).insertPreference(pref);
                    db.n();
                } finally {
                    db.j();
                }
            }
            // The mapping is recorded after the lock is released; later calls for this work spec
            // then take the reuse branch.
            SystemIdInfo info = new SystemIdInfo(workSpecId, id);
            systemIdInfoDao.insertSystemIdInfo(info);
            setExactAlarm(cc, workSpecId, id, triggerAtMillis);
        }
    }

    public static void cancelAlarm(Context context, String workSpecId, int alarmId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE makes getService return null when no matching PendingIntent exists, so
        // nothing is cancelled or logged for an id that was never set.
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmId,
                androidx.work.impl.background.systemalarm.a_2.c(context, workSpecId),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
                        : PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null && alarmManager != null) {
            Logger.get().log(TAG, String.format("Cancelling existing alarm with "
                    + "(workSpecId, systemId) (%s, %s)", workSpecId, alarmId));
            alarmManager.cancel(pendingIntent);
        }
    }

    public static void setExactAlarm(Context context,
                                     String workSpecId,
                                     int alarmId,
                                     long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent intent = PendingIntent.getService(context, alarmId,
                androidx.work.impl.background.systemalarm.a_2.c(context, workSpecId),
                flags);
        if (alarmManager != null) {
            // RTC_WAKEUP reads triggerAtMillis as epoch wall-clock milliseconds and wakes the
            // device when the alarm fires.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
        }
    }
}

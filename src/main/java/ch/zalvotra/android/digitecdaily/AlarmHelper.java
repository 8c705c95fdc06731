/*
 * Arms and disarms one daily wake-up alarm whose broadcast goes to AlarmReceiver. setupAlarm and
 * cancelAlarms both build their PendingIntent through alarmIntent, so they always address the same
 * alarm. A later setup therefore replaces the earlier alarm instead of adding a second one.
 */
package ch.zalvotra.android.digitecdaily;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules the daily check: one repeating alarm that broadcasts to AlarmReceiver.
 */
public class AlarmHelper {

    /**
     * Hour of the day at which the alarm first fires.
     */
    static final int ALARM_HOUR = 10;

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // A fixed request code of 0 and the same target component make every call match one
        // PendingIntent, which FLAG_UPDATE_CURRENT keeps instead of creating another.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sets the alarm for ALARM_HOUR today, or tomorrow once that hour has passed, repeating daily.
     * The same PendingIntent replaces any alarm set before.
     */
    public static void setupAlarm(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, ALARM_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // At the hour or later, the first trigger moves to tomorrow: called at 14:30 it is set for
        // 10:00 the next day, while at 09:15 it is set for 10:00 today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact, so the system may shift each trigger to batch it with other alarms; RTC_WAKEUP
        // wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent(context));
        Util.log("daily alarm set for %tc", calendar);
    }

    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
        Util.log("daily alarm cancelled");
    }
}

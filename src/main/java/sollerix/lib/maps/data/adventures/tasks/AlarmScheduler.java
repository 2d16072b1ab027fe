/*
 * Schedules an inexact repeating wall-clock alarm that starts the app's adventure service, first
 * firing now and then every given number of hours.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {

    public static void scheduleDefault() {
        int defHours = 24;
        schedule(defHours);
    }

    public static void schedule(int hours) {
        Context ctx = AppBase.getContext();
        AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, AppBase.getInstance().getAdventureServiceClass());
        PendingIntent alarmIntent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The interval is hours times 3,600,000 ms, so the default of 24 gives 86,400,000. Request
        // code 0 with FLAG_UPDATE_CURRENT yields the same pending intent on every call, so
        // rescheduling replaces the earlier alarm.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000 * 60 * 60 * hours, alarmIntent);
    }
}

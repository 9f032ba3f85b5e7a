/*
 * Posts the daily diary reminder notification and keeps the reminder alarm scheduled. onReceive
 * reads the reminder settings from the "settings" preferences and passes the stored hour, minute
 * and AM/PM to SettingsView.nextAlarmMillis for the next trigger time. It then schedules a
 * broadcast back to this same receiver, so each firing leads to the next one. showNotification
 * builds a notification whose tap opens MainActivity and whose text is the user's saved reminder
 * text.
 */
package net.rentebex.daygram.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import net.rentebex.daygram.MainActivity;
import net.rentebex.daygram.R;
import net.rentebex.daygram.setting.SettingsView;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Fixed id: notify with an id already posted replaces that notification, so a new reminder
     * replaces an unread older one instead of stacking.
     */
    public static int notificationId = 100;
    /**
     * Request code of the notification's content PendingIntent, distinct from the alarm's request
     * code 0 in onReceive.
     */
    public static int requestCode = 500;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms set with AlarmManager are cleared on reboot, so the saved reminder is scheduled
        // again here. Every other broadcast, including the alarm itself, posts the notification
        // and, where the alarm is exact and one-shot (API 23 on), sets the next day's.
        boolean boot = intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED);
        if (!boot) {
            showNotification(context, notificationId, requestCode);
        }

        // re-enable alarm if needed
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With reminders off, nothing is rescheduled: a boot leaves no alarm and a firing alarm
        // sets no follow-up.
        boolean alarmEnabled = prefs.getBoolean("reminder.enabled", false);

        // Below API 23 a non-boot broadcast only shows the notification and schedules nothing
        // here.
        if (alarmEnabled && (boot || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            // Unsaved values fall back to 9, 0 and "PM".
            int hour = prefs.getInt("reminder.hour", 9);
            int minute = prefs.getInt("reminder.minute", 0);
            String ampm = prefs.getString("reminder.ampm", "PM");

            long time = SettingsView.nextAlarmMillis(ampm, hour, minute);
            // Request code 0 and an equal Intent match the alarm set elsewhere, so this
            // replaces that alarm rather than adding a second one.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (boot) {
                // INTERVAL_DAY is 24 hours in milliseconds, so after the first computed time the
                // alarm recurs daily without further calls.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, sender);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
            }
        }
    }

    private void showNotification(Context context, int id, int reqCode) {
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
        // updates its extras, rather than creating another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String defaultText = "How was your day?";
        String text = prefs.getString("reminder.text", defaultText);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("DayGram")
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From API 26 a notification needs a channel; if no "reminder" channel has been
            // created, the system does not show it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("reminder");
            }
            // build() exists from API 16; older releases only offer getNotification.
            notificationManager.notify(id, builder.build());
        } else {
            notificationManager.notify(id, builder.getNotification());
        }
    }

    /**
     * Only delegates to BroadcastReceiver and adds no behavior.
     */
    @Override
    public IBinder peekService(Context context, Intent intent) {
        return super.peekService(context, intent);
    }
}

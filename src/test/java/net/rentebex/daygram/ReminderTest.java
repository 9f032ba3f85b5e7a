/*
 * Checks the daily reminder: its time row in SettingsView, the alarm scheduled for it, the text
 * shown and the notification the alarm posts. The time button shows a 12-hour time; arrow image
 * buttons step hours and minutes, and the time button's list dialog switches the reminder on or
 * off (item 0) or opens ReminderActivity for the text (item 1). Each step is checked against
 * preferences, the button's alpha animation and ShadowAlarmManager's scheduled alarms, with next()
 * as the expected trigger time. Firing the alarm and sending the boot broadcast check
 * rescheduling; a separate test compares SettingsView.nextAlarmMillis with next() for every hour.
 */
package net.rentebex.daygram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.List;

import net.rentebex.daygram.setting.SettingActivity;
import net.rentebex.daygram.setting.SettingsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The reminder time, its alarm, its text and the notification it posts. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context app = org.robolectric.RuntimeEnvironment.getApplication();
    /**
     * The same "settings" preferences SettingsView reads, so seeding and checks here match what
     * the screen uses.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    /**
     * Records every alarm set through the app's AlarmManager, so scheduled alarms can be counted,
     * read and fired.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Both are set by openSettings and replaced each time it runs, so after a reopen they point at
     * the new screen.
     */
    private SettingsView settings;
    private Button time;

    /** Next instant at hourOfDay:minute, today if ahead, else 24 hours later (SettingsView's rule). */
    private static long next(int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long t = c.getTimeInMillis();
        // Equal to now still counts as ahead; past times move by exactly 86,400,000 ms, so at
        // 22:00 next(21, 0) gives tomorrow's 21:00.
        return System.currentTimeMillis() > t ? t + 86400000L : t;
    }

    private ActivityController<SettingActivity> openSettings() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        settings = TestViews.find(controller.get().getWindow().getDecorView(), SettingsView.class);
        for (Button b : TestViews.findAll(settings, Button.class)) {
            // The time button is the one whose label looks like "09:00 PM"; if several match, the
            // last is kept.
            if (b.getText().toString().matches("\\d\\d:\\d\\d [AP]M")) time = b;
        }
        return controller;
    }

    private void tap(int arrowRes) {
        for (ImageButton b : TestViews.findAll(settings, ImageButton.class)) {
            // Arrows are told apart by the resource their drawable came from, and every matching
            // button is clicked.
            if (shadowOf(b.getDrawable()).getCreatedFromResId() == arrowRes) b.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int item) {
        time.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list item is clicked with a null view, by position and id only.
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float alpha(View view) {
        Transformation t = new Transformation();
        // Needs an animation on the view; its alpha at the current time tells whether the row is
        // shown dimmed.
        view.getAnimation().getTransformation(System.currentTimeMillis(), t);
        return t.getAlpha();
    }

    @Test
    public void reminderOnStepsEditFireBootOff() throws Exception {
        ActivityController<SettingActivity> controller = openSettings();
        assertEquals("09:00 PM", time.getText().toString());
        tap(R.drawable.hour_up_btn);
        // While the reminder is off the arrow changes nothing and the row stays at alpha 0.2.
        assertEquals("09:00 PM", time.getText().toString());
        assertEquals(0.2f, alpha(time), 0.01f);

        menu(0);
        // Item 0 switched the reminder on, which undims the row, schedules today's or tomorrow's 9
        // PM and creates the "reminder" channel.
        assertTrue(prefs.getBoolean("reminder.enabled", false));
        assertEquals(1f, alpha(time), 0.01f);
        assertEquals(next(21, 0), alarms.getNextScheduledAlarm().triggerAtTime);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("reminder"));

        // 9 PM, three hours up: 10 PM, 11 PM, 12 AM (midnight); then five minutes down: 12:55 AM.
        for (int i = 0; i < 3; i++) tap(R.drawable.hour_up_btn);
        tap(R.drawable.minute_down_btn);
        assertEquals("12:55 AM", time.getText().toString());
        // The stored hour is the 12-hour value, so 12 AM is kept as 0.
        assertEquals(0, prefs.getInt("reminder.hour", -1));
        assertEquals(55, prefs.getInt("reminder.minute", -1));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Each change replaces the alarm, so only one stays scheduled.
        assertEquals(1, scheduled.size());
        assertEquals(next(0, 55), scheduled.get(0).triggerAtTime);

        menu(1);
        Intent edit = shadowOf(controller.get()).getNextStartedActivity();
        ActivityController<ReminderActivity> editor = Robolectric.buildActivity(ReminderActivity.class, edit).setup();
        EditText text = TestViews.find(editor.get().getWindow().getDecorView(), EditText.class);
        // The text field starts with the default reminder string, and pausing the editor stores
        // the new text.
        assertEquals(app.getString(R.string.setting_title_reminder_text), text.getText().toString());
        text.setText("Write it down");
        editor.pause();
        assertEquals("Write it down", prefs.getString("reminder.text", null));

        // The alarm fires at its minute (set here to this one) and sets the next a day later.
        Calendar fired = Calendar.getInstance();
        // Zeroing seconds and milliseconds makes fired the start of this minute, normally already
        // past, so the reschedule lands a day later.
        fired.set(Calendar.SECOND, 0);
        fired.set(Calendar.MILLISECOND, 0);
        // Calendar.HOUR gives 0 to 11 and AM_PM picks the suffix, matching how the screen stores
        // hours.
        prefs.edit().putInt("reminder.hour", fired.get(Calendar.HOUR)).putInt("reminder.minute", fired.get(Calendar.MINUTE))
                .putString("reminder.ampm", fired.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM").commit();
        // Fires the alarm scheduled earlier; the receiver reads the preferences just written, not
        // that alarm's time.
        alarms.fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        long nextDay = fired.getTimeInMillis() + 86400000L;
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(nextDay, alarms.peekNextScheduledAlarm().triggerAtTime);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Write it down", shadowOf(posted.get(0)).getContentText());
        assertEquals("reminder", posted.get(0).getChannelId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // Limited to the app's package so only its own receivers get the boot broadcast.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(scheduled.get(0).operation);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nextDay, alarms.getNextScheduledAlarm().triggerAtTime);

        menu(0);
        // Item 0 now switches the reminder off, dims the row and removes the alarm.
        assertEquals(false, prefs.getBoolean("reminder.enabled", true));
        assertEquals(0.2f, alpha(time), 0.01f);
        assertEquals(0, alarms.getScheduledAlarms().size());
        int minute = prefs.getInt("reminder.minute", -1);
        tap(R.drawable.minute_up_btn);
        // Arrows change nothing while off, and a boot then schedules nothing.
        assertEquals(minute, prefs.getInt("reminder.minute", -1));
        assertEquals(0, alarms.getScheduledAlarms().size());
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void nextAlarmMillisTakesTwelveHourTimes() {
        for (int h = 0; h < 24; h++) {
            // Maps the 24-hour h to a 12-hour clock: h = 0 gives 12 AM, 12 gives 12 PM, 13 gives 1
            // PM.
            int h12 = h % 12 == 0 ? 12 : h % 12;
            assertEquals("hour " + h, next(h, 30), SettingsView.nextAlarmMillis(h < 12 ? "AM" : "PM", h12, 30));
        }
        // Hour 0 with PM means 12 PM, the same as 12, and the suffix is matched regardless of
        // case.
        assertEquals(next(12, 5), SettingsView.nextAlarmMillis("PM", 0, 5));
        assertEquals(next(21, 0), SettingsView.nextAlarmMillis("pm", 9, 0));
    }

    @Test
    public void arrowsWrapHoursAndMinutes() {
        // Seeds an enabled reminder at 11:00 AM so the arrows act from the first step.
        prefs.edit().putBoolean("reminder.enabled", true).putInt("reminder.hour", 11)
                .putString("reminder.ampm", "AM").putInt("reminder.minute", 0).commit();
        openSettings();
        // The hour flips AM/PM between 11 and 12 both ways; settings reopened at 12 go on from 12.
        String[][] steps = {
                {"h+", "12:00 PM"}, {"h+", "01:00 PM"}, {"h-", "12:00 PM"}, {"h-", "11:00 AM"}, {"h+", "12:00 PM"},
                {"reopen", "12:00 PM"}, {"h-", "11:00 AM"}, {"m-", "11:55 AM"}, {"m+", "11:00 AM"}, {"m+", "11:05 AM"}};
        // Each step taps one arrow, or reopens settings, then compares the shown time; minute
        // steps wrap from 55 to 00 and back without carrying into the hour, so 11:55 AM goes to
        // 11:00 AM.
        for (String[] step : steps) {
            if (step[0].equals("reopen")) openSettings();
            else tap(step[0].equals("h+") ? R.drawable.hour_up_btn : step[0].equals("h-") ? R.drawable.hour_down_btn
                    : step[0].equals("m+") ? R.drawable.minute_up_btn : R.drawable.minute_down_btn);
            assertEquals(step[1], time.getText().toString());
        }
        // The last shown time, 11:05 AM, is what the alarm was set for.
        assertEquals(next(11, 5), alarms.getNextScheduledAlarm().triggerAtTime);
    }
}

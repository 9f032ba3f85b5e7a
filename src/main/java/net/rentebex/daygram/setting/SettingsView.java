/*
 * Builds the settings screen as a hand-laid-out ViewGroup. initViews creates every label and
 * button once and wires their clicks, onLayout stacks the rows top to bottom in scaled pixels, and
 * onMeasure reports the height found by the first layout pass. Each toggle writes a key in the
 * "settings" SharedPreferences and flips its buttons' selected state, while refreshFromPreferences
 * reads the same keys back to resync the buttons. The reminder controls keep hour, minute and
 * AM/PM in fields, save them and re-arm a daily alarm aimed at AlarmReceiver. Export turns the
 * diary table into plain text for a share chooser, and backup or restore run dropboxHelper
 * transfers in AsyncTasks behind a progress dialog.
 */
package net.rentebex.daygram.setting;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.rentebex.daygram.App;
import net.rentebex.daygram.BaseActivity;
import net.rentebex.daygram.PasscodeActivity;
import net.rentebex.daygram.R;
import net.rentebex.daygram.ReminderActivity;
import net.rentebex.daygram.calendar.CircleButton;
import net.rentebex.daygram.calendar.TodayBannerView;
import net.rentebex.daygram.error.BillingHelper;
import net.rentebex.daygram.error.BillingResult;
import net.rentebex.daygram.error.Inventory;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.AlarmReceiver;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.BiometricAuth;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.DropboxSync;
import net.rentebex.daygram.util.ThemeUtils;
import net.rentebex.daygram.util.ViewHelper;

/**
 * Children are created in the constructor and never rebuilt. Rows that may be absent (the
 * fingerprint row) or hidden (the dark photo row) are handled by null checks or preference reads
 * in onLayout, updatePasscodeButtons and refreshFromPreferences rather than by adding or removing
 * views.
 */
public class SettingsView extends ViewGroup {
    /**
     * Shared step for the minute arrows. Minutes stay on multiples of 5 as long as the starting
     * value is one (the default is 0): incrementing from 55 wraps to 0, and decrementing from 0
     * wraps to 55.
     */
    private static int minuteStep = 5;
    /**
     * Primary text color at 70% opacity, applied by styleButton to every plain text button.
     */
    int textColor = ViewHelper.applyAlpha(ColorPalette.textPrimary, 0.7f);
    /**
     * Both sizes are in dip and may be lowered by the constructor for some languages. They must be
     * final before initViews runs, because initViews copies them into each label and button.
     */
    private float titleTextSize = 25;
    private float buttonTextSize = 25;
    private BarStyleView  versionLabel;
    private TextView versionText;
    private BarStyleView fontSizeLabel ;
    private BarStyleView themeLabel;
    private BarStyleView darkThemeLabel;
    private BarStyleView systemFontLabel ;
    private BarStyleView fullscreenLabel ;
    private BarStyleView borderStyleLabel ;
    private BarStyleView timelinePreviewLabel;
    private BarStyleView passcodeLabel ;
    private BarStyleView fingerprintLabel ;
    private BarStyleView reminderLabel ;
    private BarStyleView backupLabel ;
    private BarStyleView exportLabel ;
    private Button timeButton;
    private Button themeButton;
    private Button feedbackButton;
    private Button rateButton;
    private Button facebookButton;
    private CircleButton backupButton;
    private CircleButton exportButton;
    private ImageButton[] fontSizeButtons;
    private ImageButton systemFontOnButton;
    private ImageButton systemFontOffButton;
    private ImageButton darkPhotoOnButton;
    private ImageButton darkPhotoOffButton;
    private ImageButton fullscreenOnButton;
    private ImageButton fullscreenOffButton;
    private ImageButton[] previewButtons;
    private ImageButton[] borderButtons;
    private ImageButton passcodeChangeButton;
    private ImageButton passcodeOnButton;
    private ImageButton passcodeOffButton;
    private ImageButton[] passcodeButtons;
    private ImageButton fingerprintOnButton;
    private ImageButton fingerprintOffButton;
    private ImageButton minuteUpButton;
    private ImageButton minuteDownButton;
    private ImageButton hourUpButton;
    private ImageButton hourDownButton;
    private ProgressDialog progressDialog;
    /**
     * Turns a 12-hour clock time into the next matching instant in epoch milliseconds.
     * Calendar.getInstance starts from the current date in the default time zone, and only hour,
     * minute, AM/PM, second and millisecond are overwritten. Example: at 21:10 local, ("PM", 9, 0)
     * gives today at 21:00, which is already past, so the result is tomorrow at 21:00. A target
     * equal to now is kept as is. The day is added as a fixed 24 hours rather than a calendar day.
     */
    public static long nextAlarmMillis(String amPmText, int hour12, int minute) {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        int ampm = Calendar.AM;
        // equals is case-sensitive, so any text other than exactly "AM", including "am", selects
        // PM.
        if (!amPmText.equals("AM")) {
            ampm = Calendar.PM;
        }
        // Calendar.HOUR runs 0-11, so the clock hour 12 is set as 0 (12 AM is midnight, 12 PM noon).
        c.set(Calendar.HOUR, hour12 % 12);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.AM_PM, ampm);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long target = c.getTimeInMillis();
        // Comparing against the instant captured before the Calendar was built means a time set to
        // the current minute, with seconds already past zero, rolls to the next day.
        if (now > target) {
            // time represents a past time for today.
            // return tomorrow, the same time.
            target += AlarmManager.INTERVAL_DAY;
        }
        return target;
    }
    /**
     * Set to true only by the checkPurchase callback and never reset. showThemePicker reads it to
     * choose between the promotion screen and the image picker. Until billing setup and the
     * inventory query finish, it stays false and the promotion is shown.
     */
    private boolean purchasedPhotoTheme = false;

    /**
     * On the first layout pass, onLayout records the real content height into measuredHeight.
     * Until then onMeasure reports this scaled estimate of 670.
     */
    private boolean firstLayout = true;
    private int measuredHeight = ViewHelper.scaleValue(670);
    /**
     * Obtained once in the constructor and used by both scheduleReminder and cancelReminder, so
     * both address the same alarm service.
     */
    private AlarmManager alarmManager;
    private Context context;

    /**
     * The order of steps matters here. The text sizes must be fixed before initViews reads them,
     * and billingHelper is final, so it must be assigned in this constructor. Billing setup runs
     * asynchronously, and checkPurchase is called only when setup reports success.
     */
    public SettingsView(Context context) {
        super(context);
        this.context = context;

        String language = Locale.getDefault().getLanguage();
        // Korean, Japanese and Chinese get smaller sizes (17.5 for titles and 16 for buttons). The
        // Chinese check below runs afterwards, so Chinese ends up at 20 and 20.
        if (language.equalsIgnoreCase("ko") || language.equalsIgnoreCase("ja") || language.equalsIgnoreCase("zh")) {
            titleTextSize = 17.5f;
            buttonTextSize = 16;
        }

        if (language.equalsIgnoreCase("zh")) {
            titleTextSize = 20;
            buttonTextSize = 20;
        }

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        initViews(context);

        // The helper is created first and then started. Its listener checks the result, so a
        // failed setup never queries the inventory.
        billingHelper = new BillingHelper(context, AppUtils.decodeGzipBase64());
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    checkPurchase();
                }
            }
        });
    }

    private void scheduleReminder() {
        // Cancelling first leaves at most one pending alarm for AlarmReceiver, even though this
        // runs on every arrow click.
        cancelReminder();

        long scheduleTime = nextReminderTime();
        Intent intent = new Intent(context, AlarmReceiver.class);
        // This uses the same component and request code 0 as cancelReminder, so both refer to the
        // same PendingIntent. FLAG_UPDATE_CURRENT keeps an existing one and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // On API 23 and later the alarm is exact and one-shot; AlarmReceiver sets the next day's
        // when it fires. Below that, setRepeating re-fires it every INTERVAL_DAY from the first
        // trigger.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent);

        } else {

            // enforce daily time interval for lower api.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduleTime, AlarmManager.INTERVAL_DAY, pendingIntent);
        }

        // Creating the channel again with the same id keeps the existing one, so this step runs on
        // every reschedule without resetting the user's channel settings.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("reminder", "Reminder", importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The hour 12 is saved as 0. Example: 12:30 AM is stored as ampm "AM", hour 0 and minute
        // 30. initViews and refreshFromPreferences map 0 back to 12 when they read it.
        int hour = reminderHour;
        if (hour == 12) hour = 0;

        // commit writes synchronously, so the saved time is on disk before this method returns.
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putString("reminder.ampm", reminderAmPm).putInt("reminder.hour", hour).putInt("reminder.minute", reminderMinute).commit();
    }

    /**
     * This only changes appearance: the five reminder controls drop to 20% opacity while
     * "reminder.enabled" is false. Clicks still arrive, which is why each step method checks the
     * flag itself.
     */
    private void updateReminderButtons() {
        float alpha = 1;

        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("reminder.enabled", false);
        if (!enabled) alpha = 0.2f;

        applyAlpha(hourUpButton, alpha);
        applyAlpha(minuteUpButton, alpha);
        applyAlpha(timeButton, alpha);
        applyAlpha(hourDownButton, alpha);
        applyAlpha(minuteDownButton, alpha);
    }

    private void refreshReminderText() {
        // With %02d the text reads like "09:05 PM" and keeps a fixed width. Calling
        // scheduleReminder here means every arrow click both re-arms the alarm and re-saves the
        // time.
        timeButton.setText(String.format("%02d:%02d %s", reminderHour, reminderMinute, reminderAmPm));
        scheduleReminder();
    }

    /**
     * Places every child at absolute coordinates. The version, feedback, rate and social buttons
     * come first, then one row per setting, each 60 scaled units below the previous one. Labels
     * sit at the left margin and controls are aligned to the right edge. measureAtMost is called
     * before layoutTopLeft for each child because onMeasure never measures the children.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // These margins are in scaled units. rightMargin, buttonOverlap and leftMargin may be
        // tightened further down when the font row would collide with its label.
        int leftMargin = ViewHelper.scaleValue(4);
        int rightMargin = ViewHelper.scaleValue(12);
        int topMargin = ViewHelper.scaleValue(20); // Title
        int buttonOverlap = ViewHelper.scaleValue(2);
        int spaceWidth = ViewHelper.scaleValue(40);
        int spaceHeight = ViewHelper.scaleValue(22);
        int group = ViewHelper.scaleValue(40);

        int startX1 = leftMargin;
        int startY1 = topMargin;

        ViewHelper.measureAtMost(versionLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(versionLabel, startX1, startY1);

        ViewHelper.measureAtMost(versionText, getWidth() - rightMargin,getHeight());
        // versionText starts one spaceWidth after the label's measured width. Its top is shifted
        // down by half the height difference to center it on the label: for heights 40 and 30, the
        // offset is 5.
        int startX2 = versionLabel.getMeasuredWidth() + spaceWidth;
        int startY2 = startY1 + (versionLabel.getMeasuredHeight() - versionText.getMeasuredHeight())/2;
        ViewHelper.layoutTopLeft(versionText, startX2, startY2);


        ViewHelper.measureAtMost(feedbackButton, getWidth() - rightMargin,getHeight());
        int startX3 = startX1;
        int startY3 = startY1 + spaceHeight + versionLabel.getMeasuredHeight();
        ViewHelper.layoutTopLeft(feedbackButton, startX3, startY3);

        ViewHelper.measureAtMost(rateButton, getWidth() - rightMargin,getHeight());
        // The rate button sits on the feedback row, 14 scaled units to the right of the feedback
        // button's measured width.
        int startX4 = feedbackButton.getMeasuredWidth() + ViewHelper.scaleValue(14);
        int startY4 = startY3;
        ViewHelper.layoutTopLeft(rateButton, startX4, startY4);

        ViewHelper.measureAtMost(facebookButton, getWidth() - rightMargin,getHeight());
        int startX5 = startX1;
        // The social button gets its own line, 6 scaled units below the feedback row.
        int startY5 = startY3 + ViewHelper.scaleValue(6) + feedbackButton.getMeasuredHeight();
        ViewHelper.layoutTopLeft(facebookButton, startX5, startY5);

        // The group gap separates the link buttons from the settings rows.
        int curY = startY5 + facebookButton.getMeasuredHeight() + group;

        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A custom theme adds the dark photo row. onLayout reads the preference itself, so the row
        // positions follow the stored theme even before refreshFromPreferences changes the
        // visibility.
        boolean custom = prefs.getString("theme.name", "default").equalsIgnoreCase("custom");

        // The theme rows sit above the font size row, so leave room for them first
        if (themeButton != null) {
            // This reserves 60 units for the theme row, and 60 more when the dark photo row is
            // shown. The block below subtracts the same amounts to place those rows above the font
            // size row.
            curY += ViewHelper.scaleValue(60);
            if (custom) {
                curY += ViewHelper.scaleValue(60);
            }
        }

        // Font size
        for (ImageButton button : fontSizeButtons) {
            ViewHelper.measureAtMost(button, getWidth() - rightMargin,getHeight());
        }
        for (ImageButton button : borderButtons) {
            ViewHelper.measureAtMost(button, getWidth() - rightMargin,getHeight());
        }

        // The width of the first font button sets the spacing for every later icon row, including
        // the preview, border, passcode and on/off rows.
        int buttonWidth = fontSizeButtons[0].getMeasuredWidth();
        int fontRowLeft = getWidth() - rightMargin - buttonWidth * 5 + ViewHelper.scaleValue(2) * (5 - 1);

        // getRight reflects where the label sat after the previous layout pass (0 before any). The
        // tighter margins can therefore only take effect from the second pass, which the delayed
        // requestLayout at the end of this method triggers.
        if (fontSizeLabel.getRight() + ViewHelper.scaleValue(2) > fontRowLeft) {
            rightMargin = ViewHelper.scaleValue(8);
            buttonOverlap = ViewHelper.scaleValue(4);
            leftMargin = 0;
        }

        ViewHelper.measureAtMost(fontSizeLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(fontSizeLabel, leftMargin, curY);

        // This vertical offset centers a button on a label. For a 50-unit button and a 30-unit
        // label, diff is 10, and the button's top goes 10 above the label's top. It is reused for
        // every icon row.
        int diff = (fontSizeButtons[0].getMeasuredHeight() - fontSizeLabel.getMeasuredHeight())/2;

        // rightX is the left edge of the rightmost button slot. The "on" button of each on/off
        // pair always goes here.
        int rightX = getWidth() - rightMargin - buttonWidth;
        int xx = rightX;
        // Rows are filled right to left: the last array element sits at rightX and each earlier
        // one is buttonWidth − buttonOverlap further left. Array order is therefore visual left-to-right
        // order.
        for (int i = fontSizeButtons.length - 1; i >= 0; i--) {
            ViewHelper.layoutTopLeft(fontSizeButtons[i], xx, curY - diff);
            xx -= buttonWidth - buttonOverlap;
        }

        //Spinner
        if (themeButton != null) {
            // Example: the font row is at Y. Without a custom theme, the theme row goes at Y−60.
            // With one, the theme row goes at Y−120 and the dark photo row at Y−60.
            int themeY = curY - ViewHelper.scaleValue(60);
            if (custom) {
                themeY -= ViewHelper.scaleValue(60);
            }

            ViewHelper.measureAtMost(themeLabel, getWidth() - rightMargin,getHeight());
            ViewHelper.layoutTopLeft(themeLabel, leftMargin, themeY);

            ViewHelper.measureAtMost(themeButton, getWidth() - rightMargin,getHeight());
            // The theme button is right-aligned 5 scaled units inside the margin and vertically
            // centered on its label.
            ViewHelper.layoutTopLeft(themeButton, getWidth() - rightMargin - themeButton.getMeasuredWidth() - ViewHelper.scaleValue(5), themeY + (themeLabel.getMeasuredHeight() - themeButton.getMeasuredHeight())/2);

            // In both cases, curY is back at the font row's Y once this block ends, so the system
            // font row below always lands 60 under the font row.
            curY = themeY + ViewHelper.scaleValue(60);
            if (custom) {
                ViewHelper.measureAtMost(darkThemeLabel, getWidth() - rightMargin,getHeight());
                ViewHelper.layoutTopLeft(darkThemeLabel, leftMargin, curY);

                ViewHelper.measureAtMost(darkPhotoOffButton, getWidth() - rightMargin,getHeight());
                ViewHelper.measureAtMost(darkPhotoOnButton, getWidth() - rightMargin,getHeight());
                ViewHelper.layoutTopLeft(darkPhotoOnButton, rightX, curY - diff);
                ViewHelper.layoutTopLeft(darkPhotoOffButton, rightX - (buttonWidth - buttonOverlap), curY - diff);

                curY += ViewHelper.scaleValue(60);
            }
        }

        // x of the "off" button in on/off pairs
        int pairX = rightX - (buttonWidth - buttonOverlap);

        //
        curY += ViewHelper.scaleValue(60);
        // The system font row is an on/off pair: "on" in the rightmost slot and "off" one slot to
        // its left, matching the font row grid.
        ViewHelper.measureAtMost(systemFontLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(systemFontLabel, leftMargin, curY);

        ViewHelper.measureAtMost(systemFontOffButton, getWidth() - rightMargin,getHeight());
        ViewHelper.measureAtMost(systemFontOnButton, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(systemFontOnButton, rightX, curY - diff);
        ViewHelper.layoutTopLeft(systemFontOffButton, pairX, curY - diff);

        //
        curY += ViewHelper.scaleValue(60);
        ViewHelper.measureAtMost(fullscreenLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(fullscreenLabel, leftMargin, curY);

        ViewHelper.measureAtMost(fullscreenOffButton, getWidth() - rightMargin,getHeight());
        ViewHelper.measureAtMost(fullscreenOnButton, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(fullscreenOnButton, rightX, curY - diff);
        ViewHelper.layoutTopLeft(fullscreenOffButton, pairX, curY - diff);

        //
        curY += ViewHelper.scaleValue(60);
        ViewHelper.measureAtMost(timelinePreviewLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(timelinePreviewLabel, leftMargin, curY);

        for (ImageButton button : previewButtons) {
            ViewHelper.measureAtMost(button, getWidth() - rightMargin,getHeight());
        }

        // The preview buttons are spaced with the font row's buttonWidth, not their own measured
        // width.
        xx = rightX;
        for (int i = previewButtons.length - 1; i >= 0; i--) {
            ViewHelper.layoutTopLeft(previewButtons[i], xx, curY - diff);
            xx -= buttonWidth - buttonOverlap;
        }

        //
        curY += ViewHelper.scaleValue(60);
        ViewHelper.measureAtMost(borderStyleLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(borderStyleLabel, leftMargin, curY);

        // The border buttons were already measured before the font row, so they are only
        // positioned here.
        xx = rightX;
        for (int i = borderButtons.length - 1; i >= 0; i--) {
            ViewHelper.layoutTopLeft(borderButtons[i], xx, curY - diff);
            xx -= buttonWidth - buttonOverlap;
        }

        //
        curY += ViewHelper.scaleValue(60);
        ViewHelper.measureAtMost(passcodeLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(passcodeLabel, leftMargin, curY);

        // The array order is change, off, on. Filled right to left, this puts "on" rightmost,
        // "off" in the pair slot, and the change button one slot further left.
        for (int i = 0; i < passcodeButtons.length; i++) {
            ViewHelper.measureAtMost(passcodeButtons[i], getWidth() - rightMargin,getHeight());
        }

        xx = rightX;
        for (int i = passcodeButtons.length -1; i >= 0; i--) {
            ViewHelper.layoutTopLeft(passcodeButtons[i], xx, curY - diff);
            xx -= buttonWidth - buttonOverlap;
        }

        // The fingerprint row exists only when initViews created its views. Otherwise it takes no
        // vertical space.
        if (fingerprintLabel != null) {
            //
            curY += ViewHelper.scaleValue(60);
            ViewHelper.measureAtMost(fingerprintLabel, getWidth() - rightMargin,getHeight());
            ViewHelper.layoutTopLeft(fingerprintLabel, leftMargin, curY);

            ViewHelper.measureAtMost(fingerprintOffButton, getWidth() - rightMargin,getHeight());
            ViewHelper.measureAtMost(fingerprintOnButton, getWidth() - rightMargin,getHeight());
            ViewHelper.layoutTopLeft(fingerprintOnButton, rightX, curY - diff);
            ViewHelper.layoutTopLeft(fingerprintOffButton, pairX, curY - diff);
        }

        //
        curY += ViewHelper.scaleValue(60);
        ViewHelper.measureAtMost(reminderLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(reminderLabel, leftMargin, curY);

        ViewHelper.measureAtMost(hourUpButton, getWidth() - rightMargin,getHeight());
        // From here on buttonWidth is the arrow width. The reminder row is placed right to left:
        // hour up, minute up, time text, minute down, hour down.
        buttonWidth = hourUpButton.getMeasuredWidth();
        xx = getWidth() - rightMargin -buttonWidth;  // hour up
        // arrowDiff centers the arrows on the label the same way diff does for the icon rows.
        int arrowDiff = (hourUpButton.getMeasuredHeight() - reminderLabel.getMeasuredHeight())/2;
        int yy = curY - arrowDiff;
        ViewHelper.layoutTopLeft(hourUpButton, xx, yy);

        xx -= buttonWidth - buttonOverlap;               // minute up
        ViewHelper.measureAtMost(minuteUpButton, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(minuteUpButton, xx, yy);

        ViewHelper.measureAtMost(timeButton, getWidth() - rightMargin,getHeight());
        // The extra 10 here and the 20 below are raw pixels, not scaled values.
        xx -= timeButton.getMeasuredWidth() + 10;   // time text
        // The sign is the reverse of diff: the time text is usually shorter than the label, so it
        // is pushed down by half the difference.
        int adjust = (reminderLabel.getMeasuredHeight() - timeButton.getMeasuredHeight())/2;
        ViewHelper.layoutTopLeft(timeButton, xx, curY + adjust);

        ViewHelper.measureAtMost(minuteDownButton, getWidth() - rightMargin,getHeight());
        xx -= buttonWidth + 20; // minute down
        ViewHelper.layoutTopLeft(minuteDownButton, xx, yy);

        ViewHelper.measureAtMost(hourDownButton, getWidth() - rightMargin,getHeight());
        xx -= buttonWidth - buttonOverlap;                 // hour down
        ViewHelper.layoutTopLeft(hourDownButton, xx, yy);

        //
        curY += ViewHelper.scaleValue(60);
        ViewHelper.measureAtMost(backupLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(backupLabel, leftMargin, curY);

        ViewHelper.measureAtMost(backupButton, getWidth() - rightMargin,getHeight());
        // The circular button is right-aligned 3 scaled units inside the margin and shares the
        // font row's vertical offset.
        xx = getWidth() - rightMargin - backupButton.getMeasuredWidth() - ViewHelper.scaleValue(3);
        ViewHelper.layoutTopLeft(backupButton, xx, curY - diff);

        curY += ViewHelper.scaleValue(60);
        ViewHelper.measureAtMost(exportLabel, getWidth() - rightMargin,getHeight());
        ViewHelper.layoutTopLeft(exportLabel, leftMargin, curY);

        ViewHelper.measureAtMost(exportButton, getWidth() - rightMargin,getHeight());
        xx = getWidth() - rightMargin - exportButton.getMeasuredWidth() - ViewHelper.scaleValue(3);
        ViewHelper.layoutTopLeft(exportButton, xx, curY - diff);

        // curY now holds the bottom of the export row plus one row gap, which becomes the view's
        // total height.
        curY += ViewHelper.scaleValue(60);

        // measuredHeight is only taken from the first pass, so later changes to the row count,
        // such as switching to a custom theme, do not change the reported height.
        if (firstLayout) {
            firstLayout = false;
            measuredHeight = curY;
            // After 200 ms a background thread posts requestLayout to the UI thread. onMeasure
            // then reports the real height, and the font row margin check sees laid-out positions.
            // The cast requires the context to be an Activity.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            requestLayout();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * The width comes from the parent's spec through super, and the height is replaced by
     * measuredHeight. Children are not measured here, because onLayout measures them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(getMeasuredWidth(), measuredHeight);
    }

    /**
     * This must be set before the backup menu is used. That menu, and the backup, restore and
     * unlink paths, call dropboxHelper directly.
     */
    public void setDropboxHelper(DropboxSync dropboxHelper) {
        this.dropboxHelper = dropboxHelper;
    }

    /**
     * Removing background, padding and minimum sizes makes the measured size match the text
     * bounds. Both setMinWidth (TextView) and setMinimumWidth (View) are zeroed because they are
     * separate constraints and the larger one wins.
     */
    private void styleButton(Button button) {
        button.setBackgroundResource(0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setTypeface(App.getSansTypeface());
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
    }

    /**
     * With no padding and no background, the button's measured size equals its drawable. The slot
     * arithmetic in onLayout depends on this.
     */
    private ImageButton createIconButton(Context context) {
        ImageButton button = new ImageButton(context);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundResource(0);
        return button;
    }

    /**
     * A zero-length AlphaAnimation with fillAfter keeps the view drawn at the given opacity. It
     * does not change the view's alpha property or its enabled state.
     */
    private void applyAlpha(View view, float alpha) {
        AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
        anim.setDuration(0);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    /**
     * Views are added in the order they are drawn. Initial selection here comes from preferences
     * for font size, preview, border and passcode. System font, fullscreen, dark photo and
     * fingerprint selection are left to refreshFromPreferences.
     */
    private void initViews(final Context context) {
        versionLabel = new BarStyleView(context);
        versionLabel.setText(R.string.setting_title_version);
        versionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(versionLabel);

        // This text is shown if the package lookup fails.
        String versionName = "Unknown";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText = new TextView(context);
        versionText.setTypeface(App.getSansTypeface());
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        versionText.setTextColor(BarStyleView.versionColor);
        versionText.setText(versionName);
        addView(versionText);

        fontSizeLabel = new BarStyleView(context);
        fontSizeLabel.setText(R.string.setting_title_font_size);
        fontSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(fontSizeLabel);

        borderStyleLabel = new BarStyleView(context);
        borderStyleLabel.setText(R.string.setting_title_border_style);
        borderStyleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(borderStyleLabel);

        themeLabel = new BarStyleView(context);
        themeLabel.setText(R.string.setting_title_theme);
        themeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(themeLabel);

        darkThemeLabel = new BarStyleView(context);
        darkThemeLabel.setText(R.string.setting_title_theme_dark);
        darkThemeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(darkThemeLabel);

        darkPhotoOffButton = createIconButton(context);
        darkPhotoOffButton.setImageResource(R.drawable.button_setting_off);
        darkPhotoOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDarkPhotoOff();
            }
        });
        addView(darkPhotoOffButton);

        darkPhotoOnButton = createIconButton(context);
        darkPhotoOnButton.setImageResource(R.drawable.button_setting_on);
        darkPhotoOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDarkPhotoOn();
            }
        });
        addView(darkPhotoOnButton);


        String language = Locale.getDefault().getLanguage();

        themeButton= new Button(context);
        styleButton(themeButton);
        themeButton.setMinWidth(120);
        themeButton.setMinHeight(60);
        themeButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // Only Korean uses the reduced buttonTextSize for the theme button. Every other language,
        // Japanese and Chinese included, gets 25.
        themeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (language.equalsIgnoreCase("ko")) ? buttonTextSize : 25);
        themeButton.setTextColor(Color.parseColor("#393939"));
        // This is a placeholder label. refreshFromPreferences replaces it with the stored theme's
        // label.
        themeButton.setText(ThemeUtils.getThemeLabel(context, "default"));
        themeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showThemePicker();
            }
        });
        addView(themeButton);

        systemFontLabel = new BarStyleView(context);
        systemFontLabel.setText(R.string.setting_title_use_system_font);
        systemFontLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(systemFontLabel);

        fullscreenLabel = new BarStyleView(context);
        fullscreenLabel.setText(R.string.setting_title_fullscreen);
        fullscreenLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(fullscreenLabel);

        timelinePreviewLabel = new BarStyleView(context);
        timelinePreviewLabel.setText(R.string.setting_title_timeline_preview);
        timelinePreviewLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(timelinePreviewLabel);

        passcodeLabel = new BarStyleView(context);
        passcodeLabel.setText(R.string.setting_title_passcode);
        passcodeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(passcodeLabel);

        feedbackButton = new Button(context);
        styleButton(feedbackButton);
        feedbackButton.setText(R.string.setting_title_send_feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        addView(feedbackButton);

        rateButton = new Button(context);
        styleButton(rateButton);
        rateButton.setText(R.string.setting_title_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateApp();
            }
        });
        addView(rateButton);

        facebookButton = new Button(context);
        styleButton(facebookButton);
        facebookButton.setText(R.string.setting_title_facebook_like);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebook();
            }
        });
        addView(facebookButton);

        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Defaults used when nothing is stored: font size 3 (the middle of five), timeline preview
        // 2, passcode off, border style "a".
        final int fontSize = prefs.getInt("font.size", 3);
        int timelinePreview = prefs.getInt("timeline.preview", 2);
        final boolean passcodeEnabled = prefs.getBoolean("passcode.enabled", false);
        String borderStyle = prefs.getString("border.style", "a");

        int[] drawables = { R.drawable.button_setting_1, R.drawable.button_setting_2, R.drawable.button_setting_3, R.drawable.button_setting_4, R.drawable.button_setting_5 };
        // Tags are 1-based, so index = tag − 1. Tapping the third button clears all five, selects
        // index 2 and stores 3. This listener uses commit, while most other setters here use
        // apply.
        final OnClickListener fontSizeOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer tag = (Integer) v.getTag();
                int i = tag - 1;

                for (int j = 0; j < fontSizeButtons.length; j++) {
                    fontSizeButtons[j].setSelected(false);
                }
                fontSizeButtons[i].setSelected(true);
                SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                prefs.edit().putInt("font.size", tag).commit();
            }
        };

        fontSizeButtons = new ImageButton[drawables.length];
        for (int i = 0; i < drawables.length; i++) {
            fontSizeButtons[i] = new ImageButton(context);
            fontSizeButtons[i].setBackgroundResource(0);
            fontSizeButtons[i].setPadding(0, 0, 0, 0);
            fontSizeButtons[i].setImageResource(drawables[i]);
            // A stored "font.size" outside 1..5 matches no button, so none starts selected.
            fontSizeButtons[i].setTag(new Integer(i + 1));
            fontSizeButtons[i].setOnClickListener(fontSizeOnClickListener);
            fontSizeButtons[i].setSelected(false);
            if ((i + 1) == fontSize) {
                fontSizeButtons[i].setSelected(true);
            }
            addView(fontSizeButtons[i]);
        }

        systemFontOffButton = createIconButton(context);
        systemFontOffButton.setImageResource(R.drawable.button_setting_off);
        systemFontOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSystemFontOff();
            }
        });
        addView(systemFontOffButton);

        systemFontOnButton = createIconButton(context);
        systemFontOnButton.setImageResource(R.drawable.button_setting_on);
        systemFontOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSystemFontOn();
            }
        });
        addView(systemFontOnButton);

        fullscreenOffButton = createIconButton(context);
        fullscreenOffButton.setImageResource(R.drawable.button_setting_off);
        fullscreenOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullscreenOff();
            }
        });
        addView(fullscreenOffButton);

        fullscreenOnButton = createIconButton(context);
        fullscreenOnButton.setImageResource(R.drawable.button_setting_on);
        fullscreenOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullscreenOn();
            }
        });
        addView(fullscreenOnButton);

        int[] previewDrawables = { R.drawable.button_preview_1, R.drawable.button_preview_2 };
        final OnClickListener previewOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer tag = (Integer) v.getTag();
                int i = tag - 1;

                for (ImageButton button : previewButtons) {
                    button.setSelected(false);
                }
                previewButtons[i].setSelected(true);
                SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // The value is stored 1-based like the font size. A stored value other than 1 or 2
                // leaves both preview buttons unselected.
                prefs.edit().putInt("timeline.preview", tag).apply();
            }
        };
        previewButtons = new ImageButton[previewDrawables.length];
        for (int i = 0; i < previewDrawables.length; i++) {
            previewButtons[i] = createIconButton(context);
            previewButtons[i].setImageResource(previewDrawables[i]);
            previewButtons[i].setTag(i+1);
            previewButtons[i].setOnClickListener(previewOnClickListener);
            previewButtons[i].setSelected(false);
            if ((i+1) == timelinePreview) {
                previewButtons[i].setSelected(true);
            }
            addView(previewButtons[i]);
        }

        int[] borderDrawables = {
                R.drawable.setting_border_a, R.drawable.setting_border_b,
                R.drawable.setting_border_c, R.drawable.setting_border_e };
        // Selection is matched by string tag rather than by index. The letter itself is what gets
        // stored under "border.style".
        OnClickListener borderOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();

                for (int i = 0; i < borderButtons.length; i++) {
                    borderButtons[i].setSelected(false);
                    if (borderButtons[i].getTag().equals(tag)) {
                        borderButtons[i].setSelected(true);
                    }
                }

                SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                prefs.edit().putString("border.style", tag).commit();
            }
        };
        // This array runs parallel to borderDrawables: index i pairs the i-th drawable with the
        // i-th letter. A stored style missing from it leaves every border button unselected.
        String[] borderStyles = { "a", "b", "c", "e" };
        borderButtons = new ImageButton[borderDrawables.length];
        for (int i = 0; i < borderDrawables.length; i++) {
            ImageButton button = createIconButton(context);
            button.setImageResource(borderDrawables[i]);
            button.setTag(borderStyles[i]);
            button.setOnClickListener(borderOnClickListener);
            button.setSelected(false);
            if (borderStyle.equals(button.getTag())) {
                button.setSelected(true);
            }
            addView(button);
            borderButtons[i] = button;
        }

        passcodeChangeButton = createIconButton(context);
        passcodeChangeButton.setImageResource(R.drawable.button_setting_chpass);
        passcodeChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPasscodeChange();
            }
        });
        addView(passcodeChangeButton);

        passcodeOffButton = createIconButton(context);
        passcodeOffButton.setImageResource(R.drawable.button_setting_off);
        passcodeOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasscodeOff();
            }
        });
        addView(passcodeOffButton);

        passcodeOnButton = createIconButton(context);
        passcodeOnButton.setImageResource(R.drawable.button_setting_on);
        passcodeOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasscodeOn();
            }
        });
        addView(passcodeOnButton);
        // This array order is exactly what onLayout places right to left.
        passcodeButtons = new ImageButton[] { passcodeChangeButton, passcodeOffButton, passcodeOnButton };

        // Only the on/off pair reflects the flag. The change button carries no selected state.
        if (passcodeEnabled) {
            passcodeOffButton.setSelected(false);
            passcodeOnButton.setSelected(true);
        } else {
            passcodeOffButton.setSelected(true);
            passcodeOnButton.setSelected(false);
        }

        // fingerprint label
        if (BiometricAuth.canUseFingerprint(getContext())) {
            // Created only when BiometricAuth reports fingerprint support. Otherwise these fields
            // stay null, which onLayout, updatePasscodeButtons and refreshFromPreferences check
            // for.
            fingerprintLabel = new BarStyleView(context);
            fingerprintLabel.setText(R.string.setting_title_fingerprint);
            fingerprintLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            addView(fingerprintLabel);

            fingerprintOffButton = createIconButton(context);
            fingerprintOffButton.setImageResource(R.drawable.button_setting_off);
            fingerprintOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFingerprintOff();
                }
            });
            addView(fingerprintOffButton);

            fingerprintOnButton = createIconButton(context);
            fingerprintOnButton.setImageResource(R.drawable.button_setting_on);
            fingerprintOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFingerprintOn();
                }
            });
            addView(fingerprintOnButton);
        }

        // With nothing stored, the reminder shows 9:00 PM.
        reminderHour = prefs.getInt("reminder.hour", 9);
        // The hour 12 is stored as 0 (see scheduleReminder) and shown as 12.
        if (reminderHour == 0) reminderHour = 12;
        reminderMinute = prefs.getInt("reminder.minute", 0);
        reminderAmPm = prefs.getString("reminder.ampm", "PM");

        reminderLabel = new BarStyleView(context);
        reminderLabel.setText(R.string.setting_title_reminder);
        reminderLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(reminderLabel);

        hourUpButton = createIconButton(context);
        hourUpButton.setImageResource(R.drawable.hour_up_btn);
        hourUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementHour();
            }
        });
        addView(hourUpButton);

        minuteUpButton = createIconButton(context);
        minuteUpButton.setImageResource(R.drawable.minute_up_btn);
        minuteUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementMinute();
            }
        });
        addView(minuteUpButton);

        timeButton= new Button(context);
        styleButton(timeButton);
        timeButton.setMinWidth(120);
        timeButton.setMinHeight(60);
        timeButton.setGravity(Gravity.CENTER_VERTICAL);
        timeButton.setTypeface(App.getSansTypeface());
        timeButton.setText(String.format("%02d:%02d %s", reminderHour, reminderMinute, reminderAmPm));
        timeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        // Tapping the time opens the on/off and edit menu rather than a time picker. The arrows
        // are the only way to change the time here.
        timeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleReminder();
            }
        });
        addView(timeButton);

        minuteDownButton = createIconButton(context);
        minuteDownButton.setImageResource(R.drawable.minute_down_btn);
        minuteDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrementMinute();
            }
        });
        addView(minuteDownButton);

        hourDownButton = createIconButton(context);
        hourDownButton.setImageResource(R.drawable.hour_down_btn);
        hourDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrementHour();
            }
        });
        addView(hourDownButton);

        // The arrows start dimmed when the stored reminder is off.
        updateReminderButtons();

        backupLabel = new BarStyleView(context);
        backupLabel.setBarStyle(2);
        backupLabel.setText(R.string.setting_title_backup);
        backupLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(backupLabel);

        // The item list is rebuilt on each tap. "Unlink" is appended, as index 2, only when
        // dropboxHelper reports a link at that moment, so case 2 can only be chosen then.
        backupButton = new CircleButton(context);
        backupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources r = context.getResources();
                List<String> items = new ArrayList<String>();
                items.add(r.getString(R.string.setting_backup_dropbox_backup));
                items.add(r.getString(R.string.setting_backup_dropbox_restore));
                if (dropboxHelper.isLinked()) {
                    items.add(r.getString(R.string.setting_backup_dropbox_unlink));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The value of which is the position in items, so the switch cases must follow the
                // insertion order above.
                builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                confirmDropboxBackup();
                                break;
                            case 1:
                                confirmDropboxRestore();
                                break;
                            case 2:
                                unlinkDropbox();
                                break;
                        }
                    }
                });
                builder.setTitle(R.string.app_name);
                builder.create().show();
            }
        });
        addView(backupButton);

        exportLabel = new BarStyleView(context);
        exportLabel.setBarStyle(2);
        exportLabel.setText(R.string.setting_title_export);
        exportLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        addView(exportLabel);

        // Index 0 sends the plain diary text by mail. Index 1 shares the version with "**" headers
        // through any text-accepting app.
        exportButton = new CircleButton(context);
        exportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources r = context.getResources();
                List<String> items = new ArrayList<String>();
                items.add(r.getString(R.string.setting_export_as_mail));
                items.add(r.getString(R.string.setting_export_as_text));

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                sendDiaryEmail();
                                break;
                            case 1:
                                sendDiaryText();
                                break;
                        }
                    }
                });
                builder.setTitle(R.string.app_name);
                builder.create().show();
            }
        });
        addView(exportButton);
    }

    /**
     * Only the preference changes here. Any effect on the theme is left to whoever reads
     * "theme.dark.photo".
     */
    private void setDarkPhotoOff() {
        darkPhotoOffButton.setSelected(true);
        darkPhotoOnButton.setSelected(false);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("theme.dark.photo", false).apply();
    }

    private void setDarkPhotoOn() {
        darkPhotoOffButton.setSelected(false);
        darkPhotoOnButton.setSelected(true);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("theme.dark.photo", true).apply();
    }

    /**
     * Index 1 is treated as the photo theme: it gets "..." and is never stored from here. It
     * either opens the promotion screen (its result comes back to the Activity under request code
     * 20202) or opens the image picker. Any other choice maps its label back to a code through
     * ThemeUtils.getThemeCode and stores it. refreshFromPreferences runs after either branch to
     * update the label and the dark photo row.
     */
    private void showThemePicker() {
        String[] items = ThemeUtils.getThemeLabels(getContext());
        items[1] += "...";

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_title_theme);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1) {
                    if (!purchasedPhotoTheme) {
                        Intent intent = new Intent(getContext(), PromoteThemeActivity.class);
                        ((Activity) getContext()).startActivityForResult(intent, 20202);
                    } else {
                        AppUtils.pickImage(((Activity) getContext()));
                    }
                } else {
                    // Only index 1 was given the "..." suffix, so the label passed here still
                    // matches what getThemeCode expects.
                    themeButton.setText(items[which]);
                    String code = ThemeUtils.getThemeCode(getContext(), items[which]);
                    SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    prefs.edit().putString("theme.name", code).apply();
                }
                refreshFromPreferences();
            }
        });
        builder.show();
    }

    /**
     * Only the flag is stored. The font change is not applied to this view.
     */
    private void setSystemFontOff() {
        systemFontOffButton.setSelected(true);
        systemFontOnButton.setSelected(false);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("system.font.enabled", false).apply();
    }

    private void setSystemFontOn() {
        systemFontOffButton.setSelected(false);
        systemFontOnButton.setSelected(true);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("system.font.enabled", true).apply();
    }

    /**
     * Calling apply updates the in-memory preferences at once, so applyFullscreen, called next,
     * can already read the new value. The cast requires the hosting context to be a BaseActivity.
     */
    private void setFullscreenOff() {
        fullscreenOffButton.setSelected(true);
        fullscreenOnButton.setSelected(false);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("fullscreen.enabled", false).apply();
        ((BaseActivity)getContext()).applyFullscreen();
    }

    private void setFullscreenOn() {
        fullscreenOffButton.setSelected(false);
        fullscreenOnButton.setSelected(true);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("fullscreen.enabled", true).apply();
        ((BaseActivity)getContext()).applyFullscreen();
    }

    /**
     * The buttons flip right away, but this method never writes "passcode.enabled". When a
     * passcode is active, PasscodeActivity is opened with mode 4, and refreshFromPreferences later
     * resyncs the buttons from whatever is stored.
     */
    private void setPasscodeOff() {
        passcodeOffButton.setSelected(true);
        passcodeOnButton.setSelected(false);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        boolean passcodeEnabled = prefs.getBoolean("passcode.enabled", false);

        if (passcodeEnabled) {
            Intent intent = new Intent(getContext(), PasscodeActivity.class);
            intent.putExtra("mode", 4);
            getContext().startActivity(intent);
        }
    }

    private void setPasscodeOn() {
        passcodeOffButton.setSelected(false);
        passcodeOnButton.setSelected(true);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        // The literal string "null" is the "no passcode set" marker, not a Java null. In that case
        // PasscodeActivity opens with mode 2. Otherwise the existing passcode is simply switched
        // on.
        String passcode = prefs.getString("passcode.value", "null");
        if (passcode.equals("null")) {
            Intent intent = new Intent(getContext(), PasscodeActivity.class);
            intent.putExtra("mode", 2);
            getContext().startActivity(intent);
        } else {
            prefs.edit().putBoolean("passcode.enabled", true).apply();
        }
    }

    /**
     * The passcode state is not checked here. refreshFromPreferences forces "fingerprint.enabled"
     * back to false whenever the passcode is off.
     */
    private void setFingerprintOff() {
        fingerprintOffButton.setSelected(true);
        fingerprintOnButton.setSelected(false);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("fingerprint.enabled", false).apply();
    }

    private void setFingerprintOn() {
        fingerprintOffButton.setSelected(false);
        fingerprintOnButton.setSelected(true);
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("fingerprint.enabled", true).apply();
    }

    private void cancelReminder() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // This rebuilds the same PendingIntent as scheduleReminder (same component, request code
        // 0). FLAG_CANCEL_CURRENT cancels the existing one, and AlarmManager.cancel removes any
        // alarm that matches the new one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(sender);
    }

    /**
     * Display values: hour 1..12, minute in steps of minuteStep, and ampm "AM" or "PM". These
     * initial values are overwritten from preferences in initViews.
     */
    private int reminderHour = 9;
    private int reminderMinute = 0;
    private String reminderAmPm = "PM";
    /**
     * Steps the hour back, the mirror of incrementHour. 1 wraps to 12 without flipping AM/PM, and
     * 12 goes to 11 with a flip. Example: 1 PM becomes 12 PM, and 12 PM becomes 11 AM.
     */
    private void decrementHour() {
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("reminder.enabled", false);
        // All four step methods share this guard, so the arrows do nothing while the reminder is
        // off, even though they stay clickable.
        if (!enabled) return;

        // Using <= also maps a 0 or negative value to 12.
        if (reminderHour <= 1) {
            reminderHour = 12;
        } else {
            if (reminderHour == 12) {
                if ("AM".equals(reminderAmPm))
                    reminderAmPm = "PM";
                else
                    reminderAmPm = "AM";
            }
            reminderHour--;
        }
        refreshReminderText();
    }
    /**
     * Mirrors decrementHour: 12 goes to 1 with no flip, and 11 goes to 12 with a flip. Example: 11
     * AM becomes 12 PM, 12 PM becomes 1 PM, and 1 PM becomes 2 PM.
     */
    private void incrementHour() {
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("reminder.enabled", false);
        if (!enabled) return;

        if (reminderHour==12) {
            reminderHour=1;
            refreshReminderText();
            return;
        }

        // An hour above 12 matches neither branch, so it is left unchanged and only redrawn and
        // rescheduled.
        if (reminderHour < 12) {
            if (reminderHour==11) {
                if ("AM".equals(reminderAmPm))
                    reminderAmPm = "PM";
                else
                    reminderAmPm = "AM";
            }
            reminderHour++;
        }
        refreshReminderText();
    }

    private void decrementMinute() {
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("reminder.enabled", false);
        if (!enabled) return;

        // Example with step 5: 0 becomes 55 and 5 becomes 0. The hour is never touched, so 9:00
        // stepped down gives 9:55 on the same hour.
        if (reminderMinute <= 0)
            reminderMinute = 60 - minuteStep;
        else
            reminderMinute -= minuteStep;
        refreshReminderText();
    }
    private void incrementMinute() {
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("reminder.enabled", false);
        if (!enabled) return;

        // Example with step 5: 55 becomes 0 and 50 becomes 55. The hour does not carry, so 9:55
        // stepped up gives 9:00.
        if (reminderMinute >= 60 - minuteStep)
            reminderMinute = 0;
        else
            reminderMinute += minuteStep;
        refreshReminderText();
    }
    /**
     * This works from the in-memory fields, so it reflects the latest arrow click even before that
     * click's values are saved.
     */
    private long nextReminderTime() {
        return nextAlarmMillis(reminderAmPm, reminderHour, reminderMinute);
    }

    /**
     * Mode 3 is passed to PasscodeActivity. This button does not check whether a passcode is set.
     */
    private void openPasscodeChange() {
        Intent intent = new Intent(getContext(), PasscodeActivity.class);
        intent.putExtra("mode", 3);
        getContext().startActivity(intent);
    }

    private void rateApp() {
        Context context = getContext();
        String packageName = context.getPackageName();
        // The store app's scheme is tried first. If nothing handles it, startActivity throws
        // ActivityNotFoundException and the store's web page is opened instead.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * The first menu item switches the reminder to the opposite of its current state. The second
     * opens ReminderActivity in either state. Turning the reminder off cancels the alarm. Turning
     * it on schedules it from the current fields.
     */
    private void toggleReminder() {
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("reminder.enabled", false);
        if (enabled) {
            Resources r = context.getResources();
            List<String> items = new ArrayList<String>();
            items.add(r.getString(R.string.setting_title_reminder_off));
            items.add(r.getString(R.string.setting_title_reminder_edit));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Calling apply updates the in-memory value immediately, so
                            // updateReminderButtons, which reads the flag next, sees it off and
                            // dims the controls.
                            getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("reminder.enabled", false).apply();
                            updateReminderButtons();
                            cancelReminder();
                            break;
                        case 1:
                            Intent intent = new Intent(getContext(), ReminderActivity.class);
                            context.startActivity(intent);
                            break;
                    }
                }
            });
            builder.setTitle(R.string.app_name);
            builder.create().show();
        } else {

            Resources r = context.getResources();
            List<String> items = new ArrayList<String>();
            items.add(r.getString(R.string.setting_title_reminder_on));
            items.add(r.getString(R.string.setting_title_reminder_edit));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // The flag is set before scheduleReminder. scheduleReminder itself
                            // does not check it, but the arrow methods do.
                            getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("reminder.enabled", true).apply();
                            updateReminderButtons();
                            scheduleReminder();
                            break;
                        case 1:
                            Intent intent = new Intent(getContext(), ReminderActivity.class);
                            context.startActivity(intent);
                            break;
                    }
                }
            });
            builder.setTitle(R.string.app_name);
            builder.create().show();
        }
    }

    /**
     * Opens a mail chooser with a prefilled recipient, subject and greeting, all from resources
     * apart from the address.
     */
    private void sendFeedback() {
        Resources r = getContext().getResources();

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","feedback@mail.example", null));
        String subject = r.getString(R.string.feedback_subject);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        String body = r.getString(R.string.feedback_body_greeting);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        getContext().startActivity(Intent.createChooser(intent, r.getString(R.string.feedback_header)));
    }

    protected void sendDiaryEmail() {
        Resources r = getContext().getResources();
        String text = buildDiaryText();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Your daygrams");
        // The threshold is 131072 characters (String.length counts UTF-16 units, not bytes).
        // Longer text is attached as a file, and the body gets a short placeholder.
        if (text.length() > 128*1024) {    // over 128KB
            intent.putExtra(Intent.EXTRA_TEXT, "See attachments");
            // writeDiaryToFile deletes the file on failure, so this existence check is how a
            // failed write is detected.
            File file = writeDiaryToFile(text);
            // A failed write leaves no file, and nothing is sent.
            if (!file.exists()) return;
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        getContext().startActivity(Intent.createChooser(intent, r.getString(R.string.feedback_header)));
    }

    protected void sendDiaryText() {
        // This differs from the mail export in its "**" headers and in using ACTION_SEND with
        // text/plain, so any text-accepting app can receive it.
        String text = buildDiaryTextWithHeaders();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Your daygrams");
        // Same 131072-character threshold as the mail export. Above it, only the file is sent,
        // with no placeholder text.
        if (text.length() > 128*1024) {    // over 128KB
            File file = writeDiaryToFile(text);
            if (!file.exists()) return;
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        Intent intent = Intent.createChooser(sendIntent,getResources().getString(R.string.app_name));
        getContext().startActivity(intent);
    }

    /**
     * Writes the text as UTF-8 to a fixed "daygram.txt" in the external cache, replacing any
     * earlier export. If writing fails the file is deleted, so no older or partial content is sent.
     */
    private File writeDiaryToFile(String text) {
        // The fixed name means each export overwrites the last one in the external cache
        // directory.
        File file = new File(getContext().getExternalCacheDir(), "daygram.txt");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The UTF-8 byte count can exceed the character count checked by the callers, for
            // example with non-Latin text.
            fos.write(text.getBytes("UTF-8"));
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return file;
    }

    /**
     * Reads every diary row in ascending date order. Each entry is "<month name> <day> <weekday>
     * <year>", a blank line, the entry text and another blank line. month is 1-based, hence the −1
     * into monthNames. If an exception occurs, the text gathered so far is returned, and an empty
     * table gives an empty string.
     */
    private String buildDiaryText() {
        StringBuilder sb = new StringBuilder();
        // This opens its own database handle and closes it in finally, so the export does not
        // depend on any other open connection.
        SQLiteDatabase db = DiaryDatabase.openDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("diary", null, null, null, null, null, "date ASC");
            while (cursor.moveToNext()) {
                DiaryItem item = DiaryDatabase.fromCursor(cursor);
                sb.append(TodayBannerView.monthNames[item.getMonth()-1]).append(' ').append(item.getDay());
                sb.append(' ').append(item.getWeekdayName());
                sb.append(' ').append(item.getYear());
                sb.append('\n');
                sb.append('\n');
                sb.append(item.getText());
                sb.append('\n');
                sb.append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }

        return sb.toString();
    }

    /**
     * Same query and layout as buildDiaryText, except each date line is wrapped as "** ... **".
     */
    private String buildDiaryTextWithHeaders() {
        StringBuilder sb = new StringBuilder();
        SQLiteDatabase db = DiaryDatabase.openDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("diary", null, null, null, null, null, "date ASC");
            while (cursor.moveToNext()) {
                DiaryItem item = DiaryDatabase.fromCursor(cursor);
                sb.append("** ").append(TodayBannerView.monthNames[item.getMonth()-1]).append(' ').append(item.getDay());
                sb.append(' ').append(item.getWeekdayName());
                sb.append(' ').append(item.getYear());
                sb.append(" **").append('\n');
                sb.append('\n');
                sb.append(item.getText());
                sb.append('\n');
                sb.append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }

        return sb.toString();
    }

    private DropboxSync dropboxHelper;
    /**
     * When no account is linked, this only starts linking and returns. The user must choose backup
     * again afterwards.
     */
    private void confirmDropboxBackup() {
        if (!dropboxHelper.isLinked()) {
            dropboxHelper.startLinking();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.dropbox_backup_confirm);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startDropboxBackup();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The dialog cannot be cancelled and stays up until BackupTask finishes. It is also stored in
     * progressDialog so dismissProgress can close it from outside. runWhenLinked decides when the
     * task actually starts.
     */
    private void startDropboxBackup() {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getContext().getString(R.string.dropbox_backup_progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        progressDialog = dialog;

        dropboxHelper.runWhenLinked(new Runnable() {
            @Override
            public void run() {
                new BackupTask(dialog, dropboxHelper).execute();
            }
        });
    }

    /**
     * Same flow as confirmDropboxBackup, with the restore confirmation text.
     */
    private void confirmDropboxRestore() {
        if (!dropboxHelper.isLinked()) {
            dropboxHelper.startLinking();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.dropbox_restore_confirm);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startDropboxRestore();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same flow as startDropboxBackup, but it runs RestoreTask.
     */
    private void startDropboxRestore() {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getContext().getString(R.string.dropbox_restore_progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        progressDialog = dialog;

        dropboxHelper.runWhenLinked(new Runnable() {
            @Override
            public void run() {
                new RestoreTask(dialog, dropboxHelper).execute();
            }
        });
    }

    /**
     * Does nothing when no account is linked.
     */
    private void unlinkDropbox() {
        if (dropboxHelper.isLinked()) {
            dropboxHelper.unlink();
        }
    }

    /**
     * Chinese locales always get a web link. For other locales, the profile is opened in the
     * installed app when its package is found. getPackageInfo throws when the app is missing, and
     * the web page is used instead.
     */
    private void openFacebook() {
        Context context = getContext();
        Intent intent;
        String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("zh")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://social.example/u/0000000000"));
        } else {
            try {
                context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE_NAME, 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.social.example/diarypage"));
            }
        }
        context.startActivity(intent);
    }

    /**
     * A static nested class, so it holds only the dialog and helper it is given and not this view.
     * uploadDatabase runs off the UI thread, and its result is not shown to the user.
     */
    public static class BackupTask extends AsyncTask<Void, Void, Boolean> {
        private final ProgressDialog progressDialog;
        private final DropboxSync dropboxHelper;

        public BackupTask(ProgressDialog progressDialog, DropboxSync dropboxHelper) {
            this.progressDialog = progressDialog;
            this.dropboxHelper = dropboxHelper;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return dropboxHelper.uploadDatabase();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The isShowing check covers the case where dismissProgress already closed the dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Same structure as BackupTask, running downloadDatabase in the background.
     */
    public static class RestoreTask extends AsyncTask<Void, Void, Boolean> {
        private final ProgressDialog progressDialog;
        private final DropboxSync dropboxHelper;

        public RestoreTask(ProgressDialog progressDialog, DropboxSync dropboxHelper) {
            this.progressDialog = progressDialog;
            this.dropboxHelper = dropboxHelper;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return dropboxHelper.downloadDatabase();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result != null && result != Boolean.TRUE) {
            }
        }
    }
    /**
     * Lets the host close whichever backup or restore dialog is open. The field is cleared only
     * when the dialog was still showing.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private final net.rentebex.daygram.error.BillingHelper billingHelper;

    /**
     * Queries the inventory and records whether the photo theme was purchased.
     */
    public void checkPurchase() {
        try {
            // The listener may run after this call returns. Exceptions inside it, including from a
            // null inventory, are logged, and purchasedPhotoTheme is then left as it was.
            billingHelper.queryInventory(new BillingHelper.InventoryListener() {
                @Override
                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                    try {
                        if (inventory.hasPurchase("theme.custom.photo")) {
                            purchasedPhotoTheme = true;
                        }
                    } catch (Throwable e) {
                        Log.e("Daygram", "IAB", e);
                    }
                }
            });
        } catch (net.rentebex.daygram.error.BillingHelper.BillingException be) {

            be.printStackTrace();
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Enables or disables the fingerprint controls to follow the passcode flag: they can be used
     * only while a passcode is on. The label and both buttons are created together, so checking
     * fingerprintOffButton covers all three.
     */
    public void updatePasscodeButtons() {
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean passcodeEnabled = prefs.getBoolean("passcode.enabled", false);

        if (!passcodeEnabled) {
            if (fingerprintOffButton != null) {
                fingerprintOffButton.setEnabled(false);
                fingerprintOnButton.setEnabled(false);
                fingerprintLabel.setEnabled(false);
            }
        }
        if (fingerprintOffButton != null && passcodeEnabled) {
            fingerprintOffButton.setEnabled(true);
            fingerprintOnButton.setEnabled(true);
            fingerprintLabel.setEnabled(true);
        }

    }
    /**
     * Re-reads the theme, system font, fullscreen, passcode, fingerprint and reminder time from
     * preferences and updates the buttons to match. Font size, preview and border selections are
     * not touched. The reminder time is reloaded without rescheduling the alarm or updating the
     * arrows' dimming.
     */
    public void refreshFromPreferences() {
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (themeButton != null) {
            String code = prefs.getString("theme.name", "default");
            String label = ThemeUtils.getThemeLabel(getContext(), code);
            themeButton.setText(label);
            // Only the "custom" theme shows the dark photo row. INVISIBLE hides the row but keeps
            // its views, and onLayout reads the preference separately to decide whether to leave
            // room for it.
            if (code.equals("custom")) {
                darkThemeLabel.setVisibility(View.VISIBLE);
                darkPhotoOffButton.setVisibility(View.VISIBLE);
                darkPhotoOnButton.setVisibility(View.VISIBLE);

                boolean darkPhoto = prefs.getBoolean("theme.dark.photo", false);
                if (darkPhoto) {
                    darkPhotoOffButton.setSelected(false);
                    darkPhotoOnButton.setSelected(true);
                } else {
                    darkPhotoOffButton.setSelected(true);
                    darkPhotoOnButton.setSelected(false);
                }
            } else {
                darkThemeLabel.setVisibility(View.INVISIBLE);
                darkPhotoOffButton.setVisibility(View.INVISIBLE);
                darkPhotoOnButton.setVisibility(View.INVISIBLE);
            }
        }

        boolean systemFontEnabled = prefs.getBoolean("system.font.enabled", false);
        if (systemFontEnabled) {
            systemFontOffButton.setSelected(false);
            systemFontOnButton.setSelected(true);
        } else {
            systemFontOffButton.setSelected(true);
            systemFontOnButton.setSelected(false);
        }

        // fullscreen, enabled by default
        boolean fullscreenEnabled = prefs.getBoolean("fullscreen.enabled", true);
        if (fullscreenEnabled) {
            fullscreenOffButton.setSelected(false);
            fullscreenOnButton.setSelected(true);
        } else {
            fullscreenOffButton.setSelected(true);
            fullscreenOnButton.setSelected(false);
        }

        // passcode enable / disable, disabled by default
        boolean passcodeEnabled = prefs.getBoolean("passcode.enabled", false);
        if (passcodeEnabled) {
            passcodeOffButton.setSelected(false);
            passcodeOnButton.setSelected(true);
        } else {
            passcodeOffButton.setSelected(true);
            passcodeOnButton.setSelected(false);
        }

        // fingerprint
        boolean fingerprintEnabled = prefs.getBoolean("fingerprint.enabled", false);
        // Example: passcode off and fingerprint on gives "off" buttons and a stored false. The
        // commit runs whenever either flag is false, even if the stored value is already false.
        if (!passcodeEnabled || !fingerprintEnabled) {
            if (fingerprintOffButton != null) {
                fingerprintOffButton.setSelected(true);
                fingerprintOnButton.setSelected(false);
            }
            prefs.edit().putBoolean("fingerprint.enabled", false).commit();
        } else {
            if (fingerprintOffButton != null) {
                fingerprintOffButton.setSelected(false);
                fingerprintOnButton.setSelected(true);
            }
        }

        // Same decoding as initViews: a stored hour of 0 is shown as 12.
        reminderHour = prefs.getInt("reminder.hour", 9);
        // The hour 12 is stored as 0 (see scheduleReminder) and shown as 12.
        if (reminderHour == 0) reminderHour = 12;
        reminderMinute = prefs.getInt("reminder.minute", 0);
        reminderAmPm = prefs.getString("reminder.ampm", "PM");
        timeButton.setText(String.format("%02d:%02d %s", reminderHour, reminderMinute, reminderAmPm));

        // This runs last, so the fingerprint controls' enabled state follows the passcode flag
        // read above.
        updatePasscodeButtons();
    }
}

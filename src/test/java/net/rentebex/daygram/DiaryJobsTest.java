/*
 * Drives the diary's main jobs under Robolectric through real touch events, clicks and activity
 * lifecycle steps, then checks the database and the views. Time moves forward only when the main
 * looper is idled, so each gesture or click is followed by an idle long enough for its animations
 * and posted work. Editor tests start ContentActivity from the intent MainActivity sent, pause and
 * stop the list first, and bring it back afterwards, so saving on pause and refreshing on resume
 * both run. When a test needs existing entries, they are stored straight into DiaryDatabase.
 */
package net.rentebex.daygram;

import static android.os.Looper.getMainLooper;
import static net.rentebex.daygram.TestViews.find;
import static net.rentebex.daygram.TestViews.findAll;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import net.rentebex.daygram.calendar.*;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowVibrator;

/** The diary jobs (write, edit, browse, shortcuts, delete, month and year, list style) driven from MainActivity as a user would; DiaryRulesTest shares the helpers. */
@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest {
    /**
     * Today's date, read once when the class loads, with a 1-based month as DiaryItem uses.
     */
    static final int YEAR = AppUtils.getYear(), MONTH = AppUtils.getMonth(), TODAY = AppUtils.getDayOfMonth();
    ActivityController<MainActivity> main;
    ActivityController<ContentActivity> editor;

    static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of simulated time. This is the only
        // thing that moves animations and delayed posts forward.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger goes down on v (x from its left, or mid-view when x < 0), stays holdMs, moves by dx, lifts. */
    static void touch(Activity a, View v, float x, float dx, long holdMs) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // x < 0 picks the view's middle, and y is always its vertical middle. Both are in window
        // coordinates, as dispatchTouchEvent expects.
        float x0 = at[0] + (x < 0 ? v.getWidth() / 2f : x), y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // A hold of 600 ms, as deleteAnEntry uses, lets a long press fire before the finger moves.
        idle(holdMs);
        long t1 = SystemClock.uptimeMillis();
        for (int i = 1; i <= 4; i++) {
            // Sends three moves and then the lift, 10 ms apart, each a quarter further along. With
            // dx of -250 the finger passes -62.5, -125 and -187.5 and lifts at -250, about 250 px
            // in 40 ms.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t1 + i * 10, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x0 + dx * i / 4, y, 0));
        }
    }

    static void tap(Activity a, View v, long holdMs) {
        touch(a, v, -1, 0, holdMs);
        // Allows one second for the tap's result and any animation it starts.
        idle(1000);
    }

    static void click(View v) {
        v.performClick();
        idle(1000);
    }

    /** The system shows the keyboard (the window's visible frame loses its lower half) or hides it. */
    static void keyboard(Activity a, boolean shown) {
        View root = a.getWindow().getDecorView();
        // Halving the display height shrinks the visible frame the way a shown keyboard does; the
        // relayout and idle let the screen react.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(shown ? root.getHeight() / 2 : root.getHeight());
        root.requestLayout();
        idle(500);
    }

    /** Milliseconds of the vibration going on now, 0 when none. */
    static long vibrating(Context c) {
        ShadowVibrator vibrator = shadowOf((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE));
        // Returns zero when no vibration is running.
        return vibrator.isVibrating() ? vibrator.getMilliseconds() : 0;
    }

    static DiaryItem store(int year, int month, int day, String text) {
        DiaryItem item = new DiaryItem(year, month, day);
        item.setText(text);
        // Bypasses the UI so a test can start with entries already in place.
        DiaryDatabase.insert(item);
        return item;
    }

    static Calendar monthsAgo(int n) {
        Calendar c = Calendar.getInstance();
        // Day 1 is set before stepping back, so the subtraction never has to clamp a day the
        // earlier month lacks; callers use only the year and month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -n);
        return c;
    }

    void startMain() {
        // setup runs create, start and resume and makes the window visible.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
    }

    CalendarHeaderView header() {
        return find(main.get().getWindow().getDecorView(), CalendarHeaderView.class);
    }

    DiaryScrollLayout list() {
        return find(main.get().getWindow().getDecorView(), DiaryScrollLayout.class);
    }

    /** Flings the list from its left edge (previous month) or right edge (next month). */
    void edgeFling(boolean toNext) {
        // Starts 5 px inside an edge. From the right the finger moves left to reach the next
        // month; from the left it moves right to reach the previous one.
        touch(main.get(), list(), toNext ? list().getWidth() - 5 : 5, toNext ? -250 : 250, 0);
    }

    String shownMonth() {
        List<Button> buttons = findAll(header(), Button.class);
        // The first two header buttons hold the month and the year, joined with a space in the
        // form the checks build from TodayBannerView.monthNames.
        return buttons.get(0).getText() + " " + buttons.get(1).getText();
    }

    ImageView dot(int day) {
        for (ImageView dot : findAll(list(), ImageView.class)) {
            // Dots carry their day as an Integer tag; null means no dot is shown for that day.
            if (Integer.valueOf(day).equals(dot.getTag())) return dot;
        }
        return null;
    }

    /** The started editor comes up as the system would bring it: the list pauses first. */
    ContentActivity openEditor() {
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), started.getComponent().getClassName());
        // The list is paused and stopped like a covered activity, so MainActivity's pause-time
        // work runs before the editor exists.
        main.pause().stop();
        editor = Robolectric.buildActivity(ContentActivity.class, started).setup();
        idle(400);
        return editor.get();
    }

    void closeEditor() {
        editor.pause().stop().destroy();
        // Restarting and resuming reruns MainActivity.onResume, which refills the list from the
        // database.
        main.restart().start().resume();
        idle(1000);
    }

    /** Add button, editor up, keyboard shown: the new entry's text box. */
    EditText newToday() {
        startMain();
        click(header().getAddButton());
        openEditor();
        keyboard(editor.get(), true);
        return page().getEditor();
    }

    int listStyle() {
        // Returns 1 when the setting was never stored.
        return main.get().getSharedPreferences("settings", 0).getInt("list.style", 1);
    }

    EntryView page() {
        return find(editor.get().getWindow().getDecorView(), EntryView.class);
    }

    @Test
    public void writeTodaysEntry() {
        EditText text = newToday();
        // A new entry must open with its text box focused and the soft keyboard up.
        assertTrue(text.hasFocus() && shadowOf((InputMethodManager) editor.get().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        text.append("Rain all day");
        // The second image button in the page is Done.
        ImageButton done = findAll(page(), ImageButton.class).get(1);
        assertEquals(View.VISIBLE, done.getVisibility());
        click(done);
        // Done finishes the editor; closeEditor then tears it down so the list reloads.
        assertTrue(editor.get().isFinishing());
        closeEditor();
        assertEquals("Rain all day", DiaryDatabase.findByDate(YEAR, MONTH, TODAY).getText());
        assertEquals("Rain all day", find(list(), DayCellView.class).getItem().getText());
    }

    @Test
    public void writeForAnEarlierDay() {
        startMain();
        // The fling from the left edge shows the previous month, where day 3 is already past and
        // so carries a dot.
        edgeFling(false);
        idle(1000);
        tap(main.get(), dot(3), 0);
        openEditor();
        Calendar earlier = monthsAgo(1);
        String date = DiaryItem.formatDate(earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH) + 1, 3);
        assertEquals(date, page().getItem().getDateString());
        page().getEditor().append("Back then");
        // Back also stores the text and finishes the editor.
        editor.get().onBackPressed();
        assertTrue(editor.get().isFinishing());
        closeEditor();
        assertEquals("Back then", DiaryDatabase.findByDate(earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH) + 1, 3).getText());
        // After returning, the list still shows the earlier month, which now holds the new entry's
        // cell.
        assertEquals(date, find(list(), DayCellView.class).getItem().getDateString());
    }

    @Test
    public void openAndEditAnEntry() {
        store(YEAR, MONTH, 1, "Old text");
        startMain();
        tap(main.get(), find(list(), DayCellView.class), 0);
        openEditor();
        EditText text = page().getEditor();
        assertTrue(text.getText().toString().startsWith("Old text"));
        tap(editor.get(), text, 0);
        keyboard(editor.get(), true);
        text.append(" and more");
        // Pausing alone must store the text typed so far.
        editor.pause();
        assertEquals(text.getText().toString(), DiaryDatabase.findByDate(YEAR, MONTH, 1).getText());
        assertTrue(text.getText().toString().endsWith(" and more"));
    }

    @Test
    public void swipeBetweenEntries() {
        store(YEAR - 1, 3, 1, "First");
        store(YEAR - 1, 6, 15, "Second");
        store(YEAR, MONTH, 1, "Third");
        startMain();
        // Only "Third" falls in the current month, so the single cell tapped opens it.
        tap(main.get(), find(list(), DayCellView.class), 0);
        ContentActivity activity = openEditor();
        // Words typed on the last entry, the keyboard hidden without Done: the swipe away keeps them.
        EditText text = page().getEditor();
        tap(activity, text, 0);
        keyboard(activity, true);
        text.append(" typed");
        String typed = text.getText().toString();
        keyboard(activity, false);
        int width = page().getWidth();
        // Finger to the left: the next entry, none after the last. To the right: the previous ones.
        String[] shown = {"Third", "Second", "First", "First"};
        for (int i = 0; i < 4; i++) {
            // At i = 0 the finger starts 20 px from the right and moves width minus 40 px to the
            // left. The other three start 20 px from the left and move right by the same amount.
            touch(activity, page(), i == 0 ? width - 20 : 20, i == 0 ? 40 - width : width - 40, 0);
            // Only swipes with nowhere to go vibrate for 200 ms: i = 0 past the last entry and i =
            // 3 before the first, the cases where i % 3 == 0.
            assertEquals(i % 3 == 0 ? 200 : 0, vibrating(activity));
            idle(1000);
            assertTrue(page().getEditor().getText().toString().startsWith(shown[i]));
        }
        // The typed words were stored when the swipe left the last entry.
        assertEquals(typed, DiaryDatabase.findByDate(YEAR, MONTH, 1).getText());
    }

    @Test
    public void editorShortcuts() {
        EditText text = newToday();
        text.append("Out at ");
        // The first image button inserts the time at the cursor, giving for example "Out at 9:05am
        // ".
        click(findAll(page(), ImageButton.class).get(0));
        assertTrue(text.getText().toString(), text.getText().toString().matches("Out at \\d{1,2}:\\d\\d[ap]m "));
        // Moves the cursor to the start so the time inserted by Ctrl+T lands before the text.
        text.setSelection(0);
        // Key ups only: Robolectric's key map types the letter of a Ctrl+key down, a device's does not.
        for (int code : new int[]{KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_ENTER}) {
            // Ctrl+T inserts the time at the cursor, and Ctrl+Enter stores the text and closes the
            // editor, as the checks below expect.
            editor.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, KeyEvent.META_CTRL_ON));
        }
        String stored = DiaryDatabase.findByDate(YEAR, MONTH, TODAY).getText();
        assertTrue(stored, stored.matches("\\d{1,2}:\\d\\d[ap]m Out at \\d{1,2}:\\d\\d[ap]m "));
        assertTrue(editor.get().isFinishing());
    }

    @Test
    public void deleteAnEntry() {
        store(YEAR, MONTH, 1, "Gone soon");
        startMain();
        // A 600 ms hold is a long press, which brings up the delete dialog.
        tap(main.get(), find(list(), DayCellView.class), 600);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(DiaryDatabase.findByDate(YEAR, MONTH, 1));
        assertEquals(0, findAll(list(), DayCellView.class).size());
        // The emptied day 1 shows a dot only when it is before today; on the 1st of the month
        // there is none.
        assertEquals(TODAY > 1, dot(1) != null);
    }

    @Test
    public void changeMonthAndYear() {
        startMain();
        // The second header button opens the year picker, where the button for last year is then
        // clicked.
        click(findAll(header(), Button.class).get(1));
        for (Button year : findAll(find(header(), YearPickerView.class), Button.class)) {
            if (year.getText().toString().equals(String.valueOf(YEAR - 1))) click(year);
        }
        assertEquals(TodayBannerView.monthNames[MONTH - 1] + " " + (YEAR - 1), shownMonth());
        click(findAll(header(), Button.class).get(0));
        // Index 5, counting from 0, is June in the month row.
        click(findAll(find(header(), MonthScrollView.class), ImageButton.class).get(5));
        click(findAll(header(), Button.class).get(0));
        MonthScrollView months = find(header(), MonthScrollView.class);
        months.computeScroll(); // the drawing step, which Robolectric skips, ends the smooth scroll
        int scrolled = months.getScrollX();
        months.getChildAt(0).requestLayout();
        idle(1000);
        months.computeScroll();
        assertEquals(scrolled, months.getScrollX()); // June stays in place when the row is laid out again
        // Index 11 is December, which has 31 days, all already past, hence 31 dots.
        click(findAll(months, ImageButton.class).get(11));
        assertEquals(TodayBannerView.monthNames[11] + " " + (YEAR - 1), shownMonth());
        assertEquals(31, findAll(list(), ImageView.class).size());
        // A forward fling from December of last year crosses into January of this year.
        edgeFling(true);
        idle(1000);
        assertEquals(TodayBannerView.monthNames[0] + " " + YEAR, shownMonth());
        // Long-pressing the add button returns to the current month, where only the TODAY - 1 days
        // before today carry dots.
        header().getAddButton().performLongClick();
        idle(1000);
        assertEquals(TodayBannerView.monthNames[MONTH - 1] + " " + YEAR, shownMonth());
        assertEquals(TODAY - 1, findAll(list(), ImageView.class).size());
    }

    @Test
    public void switchListStyle() {
        store(YEAR, MONTH, 1, "Styled");
        startMain();
        // The third header image button toggles the list style between 1 and 2.
        ImageButton toggle = findAll(header(), ImageButton.class).get(2);
        click(toggle);
        assertEquals(2, listStyle());
        DiaryHeaderView header = find(list(), DiaryHeaderView.class);
        assertEquals(header.getWidth(), header.getMeasuredWidth()); // its padding is inside its width
        // Style 2 shows neither dots nor day cells.
        assertEquals(0, findAll(list(), ImageView.class).size() + findAll(list(), DayCellView.class).size());
        click(toggle);
        assertEquals(1, listStyle());
        // Back in style 1, the stored entry's cell returns.
        assertEquals(1, findAll(list(), DayCellView.class).size());
    }
}

/*
 * Robolectric tests of the diary's storage and list rules, built on helpers shared from
 * DiaryJobsTest: store saves a dated entry, app drives the main screen and the editor, and TODAY,
 * MONTH and YEAR give the current date. The database test checks neighbour lookups, duplicate
 * inserts and updates of absent rows, then reads the updated column through raw SQL. Each screen
 * test calls startMain on the shared app object before it flings, clicks or opens the editor,
 * because those helpers act on the activity that call creates.
 */
package net.rentebex.daygram;

import static net.rentebex.daygram.DiaryJobsTest.MONTH;
import static net.rentebex.daygram.DiaryJobsTest.TODAY;
import static net.rentebex.daygram.DiaryJobsTest.YEAR;
import static net.rentebex.daygram.DiaryJobsTest.click;
import static net.rentebex.daygram.DiaryJobsTest.store;
import static net.rentebex.daygram.TestViews.find;
import static net.rentebex.daygram.TestViews.findAll;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.*;

import java.util.Calendar;
import java.util.List;

import net.rentebex.daygram.calendar.*;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.storage.DiaryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the diary jobs rest on: entry order and stamps, the style-1 list, no future month, no empty entry. */
@RunWith(RobolectricTestRunner.class)
public class DiaryRulesTest {
    /**
     * JUnit builds a new test object for each method, so every test gets its own helper and its
     * own main and editor handles.
     */
    final DiaryJobsTest app = new DiaryJobsTest();

    @Test
    public void databaseOrderInsertUpdateDelete() {
        // The dates are in order a < b < c, with February skipped between a and b and a year
        // boundary between b and c, so next and previous must work across gaps and years.
        DiaryItem a = store(2020, 1, 5, "a"), b = store(2020, 3, 1, "b"), c = store(2021, 1, 1, "c");
        assertEquals("b", DiaryDatabase.findNext(a).getText());
        assertEquals("a", DiaryDatabase.findPrevious(b).getText());
        // The newest entry has no next and the oldest has no previous; both lookups return null
        // rather than wrapping around.
        assertNull(DiaryDatabase.findNext(c));
        assertNull(DiaryDatabase.findPrevious(a));
        // A second store on a's date must not replace it: findByDate still returns "a" and the
        // count stays at 3.
        store(2020, 1, 5, "again");
        assertEquals("a", DiaryDatabase.findByDate(2020, 1, 5).getText());
        a.setText("new");
        DiaryDatabase.update(a);
        // Updating an entry that was never stored adds no row, so the count below is 3, not 4.
        DiaryDatabase.update(new DiaryItem(2019, 1, 1));
        assertEquals("new", DiaryDatabase.findByDate(2020, 1, 5).getText());
        assertEquals(3, DiaryDatabase.count());

        // Deleting re-stamps the latest entry left, and only that one.
        SQLiteDatabase db = DiaryDatabase.openDatabase();
        // Every row gets the same marker stamp, so any row the delete touches stops matching it.
        db.execSQL("UPDATE diary SET updated = ?", new Object[]{"2000"});
        db.close();
        DiaryDatabase.delete(c);
        db = DiaryDatabase.openDatabase();
        try (Cursor cur = db.rawQuery("SELECT date FROM diary WHERE updated = ?", new String[]{"2000"})) {
            // moveToFirst is checked first so getString is never read from an empty cursor; dates
            // are stored as yyyy-MM-dd text.
            assertTrue(cur.moveToFirst() && cur.getString(0).equals("2020-01-05") && cur.getCount() == 1);
        }
        db.close();
        assertEquals(2, DiaryDatabase.count());
        DiaryDatabase.delete(a);
        DiaryDatabase.delete(b);
        // Removing the last two rows must leave the table empty.
        assertTrue(DiaryDatabase.isEmpty());
    }

    @Test
    public void styleOneListEndsAtAnEmptyTodayAndMarksSundays() {
        app.startMain();
        // Today's slot has no dot, so a month with no entries shows TODAY - 1 dots, e.g. 14 on the
        // 15th.
        assertNull(app.dot(TODAY));
        assertEquals(TODAY - 1, findAll(app.list(), ImageView.class).size());
        // A fling past the edge moves the list to the previous month; a second of looper time runs
        // before it is read.
        app.edgeFling(false);
        DiaryJobsTest.idle(1000);
        Calendar day = DiaryJobsTest.monthsAgo(1);
        List<ImageView> dots = findAll(app.list(), ImageView.class);
        // A whole past month with no entries shows one dot per day, e.g. 29 for a leap-year
        // February.
        assertEquals(day.getActualMaximum(Calendar.DAY_OF_MONTH), dots.size());
        for (ImageView dot : dots) {
            // Each dot's tag is its day of month, so the calendar is set to that day to get its
            // weekday; Sundays must use the red dot drawable.
            day.set(Calendar.DAY_OF_MONTH, (Integer) dot.getTag());
            boolean sunday = day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
            assertEquals(sunday ? R.drawable.button_add_dot_red : R.drawable.button_add_dot,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void noMonthAfterTheCurrentOne() {
        app.startMain();
        // Flinging forward from the current month is refused with a vibration, which
        // DiaryJobsTest.vibrating reports as 120.
        app.edgeFling(true);
        assertEquals(120, DiaryJobsTest.vibrating(app.main.get()));
        DiaryJobsTest.idle(1000);
        // The list still shows the current month, named by monthNames indexed from zero.
        assertEquals(TodayBannerView.monthNames[MONTH - 1] + " " + YEAR, app.shownMonth());
        // The first header button opens the month picker; its twelve image buttons run from
        // January to December.
        click(findAll(app.header(), Button.class).get(0));
        List<ImageButton> months = findAll(find(app.header(), MonthScrollView.class), ImageButton.class);
        for (int m = 1; m <= 12; m++) {
            // Only months up to the current one are enabled, e.g. in May 1 to 5 on and 6 to 12
            // off; the message names the month that failed.
            assertEquals("month " + m, m <= MONTH, months.get(m - 1).isEnabled());
        }
    }

    @Test
    public void anEmptyNewEntryIsNotStored() {
        app.startMain();
        // Add opens the editor; backing out without text must leave the database empty and draw no
        // day cell.
        click(app.header().getAddButton());
        app.openEditor();
        app.editor.get().onBackPressed();
        app.closeEditor();
        assertTrue(DiaryDatabase.isEmpty());
        assertEquals(0, findAll(app.list(), DayCellView.class).size());
    }
}

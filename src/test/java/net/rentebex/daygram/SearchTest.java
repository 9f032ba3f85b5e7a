/*
 * Checks diary search from gesture to editing, plus two helpers it relies on. Touch events are fed
 * to MainActivity's day list to show that only a pull held at twice the scaled range starts
 * SearchActivity when released. Typed keywords are matched against entries in the database, and
 * the result rows are checked for date, count, snippet and highlight. A tapped result opens
 * ContentActivity with its intent sent through a Parcel, where swipes move between the results and
 * an edit must survive into the database. The last two tests call AppUtils.countOccurrences and
 * SearchResultView.bind directly.
 */
package net.rentebex.daygram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static net.rentebex.daygram.DiaryJobsTest.keyboard;
import static net.rentebex.daygram.DiaryJobsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.rentebex.daygram.calendar.DiaryScrollLayout;
import net.rentebex.daygram.calendar.SearchResultView;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.ViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/** Search: pull the day list past its bottom and hold, release, type a keyword, open a result and swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.rentebex.daygram")
public class SearchTest {
    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs everything that falls due, so
        // held pulls and animations take real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Shared by all touch calls: ACTION_DOWN sets it and later events reuse it, so every gesture
     * must start with a down.
     */
    private static long downTime;

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
        // Event times come from the uptime clock that idle(millis) advances, so a hold shows as
        // elapsed time between events.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the list up by dy in small steps, holds for holdMillis, releases. */
    private static void pullUp(View list, int dy, long holdMillis) {
        // Starts 10 px above the bottom in the middle of the list, so the whole pull happens
        // inside it.
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            idle(5);
            // Ten moves 5 ms apart cover dy evenly; with dy = 200 they go to 20, 40 and so on up
            // to 200 px above the start.
            touch(list, MotionEvent.ACTION_MOVE, x, y - dy * step / 10f);
        }
        idle(holdMillis);
        touch(list, MotionEvent.ACTION_UP, x, y - dy);
        // The final second lets any release animation and started activity settle.
        idle(1000);
    }

    private static void swipe(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        idle(20);
        // One move at the midpoint sits between down and up, each 20 ms apart.
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        idle(20);
        touch(view, MotionEvent.ACTION_UP, toX, y);
        idle(1000);
    }

    private static void entry(int year, int month, int day, String text) {
        // Months are 1-based here: (2019, 3, 10) shows as March 10.
        DiaryItem item = new DiaryItem(year, month, day);
        item.setText(text);
        DiaryDatabase.insert(item);
    }

    private static List<SearchResultView> rows(SearchActivity search, String keyword) {
        TestViews.find(search.getWindow().getDecorView(), EditText.class).setText(keyword);
        // The search runs after the text changes, so rows are read only after 100 ms of looper
        // time.
        idle(100);
        return TestViews.findAll(search.getWindow().getDecorView(), SearchResultView.class);
    }

    private static String editorText(ContentActivity content) {
        List<EntryView> editors = TestViews.findAll(content.getWindow().getDecorView(), EntryView.class);
        // Takes the last EntryView in the window.
        return editors.get(editors.size() - 1).getEditor().getText().toString();
    }

    @Test
    public void pullHoldReleaseSearchesAndWalksTheResults() {
        entry(2021, 5, 20, "Evening walk, the dog chased a cat.");
        entry(2020, 1, 1, "New year at home.");
        entry(2019, 3, 10, "Got a Dog today!\nA dog is a friend.");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        DiaryScrollLayout list = TestViews.find(main.getWindow().getDecorView(), DiaryScrollLayout.class);
        // The pull range is 100 scaled by ViewHelper, and the second pull goes to twice that.
        int range = ViewHelper.scaleValue(100);
        // A quick pull only reaches the bottom; a pull held at the range opens the search on release.
        pullUp(list, list.getHeight() * 3, 0);
        // A quick pull three list heights long starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        pullUp(list, range * 2, 200);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // An empty keyword and one found nowhere both give no rows.
        assertEquals(0, rows(search, "").size());
        assertEquals(0, rows(search, "zebra").size());
        List<SearchResultView> rows = rows(search, "dog");
        // "dog" matches the 2019 and 2021 entries in any case; the 2020 entry has none.
        assertEquals(2, rows.size());
        List<String> texts = new ArrayList<>();
        for (TextView text : TestViews.findAll(rows.get(0), TextView.class)) {
            texts.add(text.getText().toString());
        }
        // The 2019 entry comes first; its count is 2 (Dog and dog), and the snippet turns the line
        // break into a space.
        assertEquals(List.of("March 10 / 2019 / Sunday", "2 found", "Got a Dog today! A dog is a friend."), texts);
        Spanned snippet = (Spanned) TestViews.findAll(rows.get(0), TextView.class).get(2).getText();
        ForegroundColorSpan[] marks = snippet.getSpans(0, snippet.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        // "Got a " is 6 characters, so the single mark starts at the first Dog.
        assertEquals(6, snippet.getSpanStart(marks[0]));
        assertEquals(2021, rows.get(1).getItem().getYear());

        ListView listView = TestViews.find(search.getWindow().getDecorView(), ListView.class);
        View row = rows.get(0);
        // A down and up at the row's centre in ListView coordinates count as a tap on that row.
        touch(listView, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        touch(listView, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        idle(500);
        intent = shadowOf(search).getNextStartedActivity();
        assertNotNull(intent);
        // A device hands the results over parceled, as copies of the rows at search time.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        parcel.recycle();
        ContentActivity content = controller.get();
        idle(500);
        EditText editor = TestViews.find(content.getWindow().getDecorView(), EntryView.class).getEditor();
        ForegroundColorSpan[] highlights = editor.getText().getSpans(0, editor.length(), ForegroundColorSpan.class);
        // The editor highlights both matches, the first again at offset 6.
        assertEquals(2, highlights.length);
        assertEquals(6, editor.getText().getSpanStart(highlights[0]));

        // An edit saved on pause survives a walk through the results and back, and the next save.
        tap(content, editor, 0);
        keyboard(content, true);
        editor.append(" Edited.");
        // Pausing saves the edit, and resuming brings the screen back for the swipes.
        controller.pause().resume();
        keyboard(content, false);
        String edited = "Got a Dog today!\nA dog is a friend. Edited.";

        View decor = content.getWindow().getDecorView();
        int width = decor.getWidth();
        // A right-to-left swipe moves to the next result, the 2021 entry; a second one stays
        // there, since it is the last result.
        swipe(decor, width * 0.9f, width * 0.1f);
        assertEquals("Evening walk, the dog chased a cat.", editorText(content));
        swipe(decor, width * 0.9f, width * 0.1f);
        assertEquals("Evening walk, the dog chased a cat.", editorText(content));
        swipe(decor, width * 0.1f, width * 0.9f);
        // Swiping back shows the 2019 entry with the saved edit, not the parceled copy from search
        // time.
        assertEquals(edited, editorText(content));
        controller.pause();
        // Pausing again leaves the edited text in the database.
        assertEquals(edited, DiaryDatabase.findByDate(2019, 3, 10).getText());
    }

    @Test
    public void countOccurrencesIsCaseInsensitiveAndDoesNotOverlap() {
        // Returns the number of matches and the index of the first; "The dog, the DOG" has 2, the
        // first at 4, after "The ".
        assertArrayEquals(new int[]{2, 4}, AppUtils.countOccurrences("The dog, the DOG", "DOG"));
        // Matches don't overlap: "aaaa" holds "aa" at 0 and 2 only, so the count is 2.
        assertArrayEquals(new int[]{2, 0}, AppUtils.countOccurrences("aaaa", "aa"));
        assertArrayEquals(new int[]{0, -1}, AppUtils.countOccurrences("cat", "dog"));
        // A keyword that isn't found, including an empty one, gives a count of 0 and index -1.
        assertArrayEquals(new int[]{0, -1}, AppUtils.countOccurrences("cat", ""));
    }

    @Test
    public void snippetStartsAtAWordBeforeTheKeywordAndCountsIt() {
        SearchResultView view = new SearchResultView(RuntimeEnvironment.getApplication());
        DiaryItem item = new DiaryItem(2020, 2, 29);
        item.setText("one two three four five\n\nsix seven DOG eight dog " + "x".repeat(300));
        view.bind(item, "dog");
        List<TextView> texts = TestViews.findAll(view, TextView.class);
        // Shows day, month, year and weekday; February 29, 2020 was a Saturday.
        assertEquals("February 29 / 2020 / Saturday", texts.get(0).getText().toString());
        assertEquals("2 found", texts.get(1).getText().toString());
        String snippet = texts.get(2).getText().toString();
        // Cut to 180 characters although the text is over 300 long.
        assertEquals(180, snippet.length());
        // Starts at "five", three words before DOG, and the blank line folds into a single space.
        assertEquals("five six seven DOG eight dog x", snippet.substring(0, 30));
    }
}

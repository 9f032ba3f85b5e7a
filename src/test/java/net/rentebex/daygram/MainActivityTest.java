/*
 * A Robolectric test with native graphics that stores entries on the 1st and on today, starts
 * MainActivity and checks what its list and header show. Day cells, dots and the today banner are
 * gathered from the DiaryScrollLayout, while the header buttons come from the whole window. The
 * last step saves a picture of the screen.
 */
package net.rentebex.daygram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.rentebex.daygram.calendar.DayCellView;
import net.rentebex.daygram.calendar.DiaryScrollLayout;
import net.rentebex.daygram.calendar.TodayBannerView;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The launcher shows this month's entries and a dot for each empty day before today. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Test
    public void startShowsTheCurrentMonth() throws Exception {
        int year = AppUtils.getYear(), month = AppUtils.getMonth(), today = AppUtils.getDayOfMonth();
        // On the 1st both values are 1, which is why the expected cell list below shrinks to one
        // day.
        for (int day : new int[]{1, today}) {
            DiaryItem item = new DiaryItem(year, month, day);
            item.setText("Entry of day " + day);
            DiaryDatabase.insert(item);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the start posted before any view is read.
        shadowOf(Looper.getMainLooper()).idle();

        DiaryScrollLayout list = TestViews.find(activity.getWindow().getDecorView(), DiaryScrollLayout.class);
        List<Integer> cellDays = new ArrayList<>();
        for (DayCellView cell : TestViews.findAll(list, DayCellView.class)) {
            cellDays.add(cell.getItem().getDay());
        }
        // Cells come in day order.
        assertEquals(today == 1 ? List.of(1) : List.of(1, today), cellDays);
        List<Integer> dotDays = new ArrayList<>();
        for (ImageView dot : TestViews.findAll(list, ImageView.class)) {
            dotDays.add((Integer) dot.getTag());
        }
        List<Integer> expected = new ArrayList<>();
        // Dots cover only the empty days strictly between the 1st and today, e.g. 2, 3 and 4 on
        // the 5th, and none on the 1st or 2nd.
        for (int day = 2; day < today; day++) {
            expected.add(day);
        }
        assertEquals(expected, dotDays);
        assertEquals(1, TestViews.findAll(list, TodayBannerView.class).size());

        List<String> header = new ArrayList<>();
        for (Button button : TestViews.findAll(activity.getWindow().getDecorView(), Button.class)) {
            header.add(button.getText().toString());
        }
        // The header must show the month name and the year as text; the list is printed if either
        // is missing.
        assertTrue(header.toString(), header.contains(TodayBannerView.monthNames[month - 1]));
        assertTrue(header.toString(), header.contains(String.valueOf(year)));
        // Saving a picture of the window needs the native graphics mode set on the class.
        TestViews.save(activity.getWindow().getDecorView(), "start.png");
    }
}

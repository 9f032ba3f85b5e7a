/*
 * Draws a fixed 230 × 60 banner: "Today is" and the weekday on the first line in a thin typeface,
 * then the month and day followed by a clock time in bold on the second line, with a small bar
 * between date and time. The texts hold placeholders until refresh() reads the current calendar
 * and invalidates. Colours come from ThemeUtils once, in the constructor. monthNames is also read
 * by the other calendar views, each time with a 0-based index.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import net.rentebex.daygram.App;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.util.ThemeUtils;
import net.rentebex.daygram.util.ViewHelper;

/**
 * Customized today banner view
 */
public class TodayBannerView extends View {
    private final Paint paint;
    private final SimpleDateFormat timeFormat;
    private String todayText;
    private String timeText;
    private String dateText;
    private final int headColor;
    private final int dayColor;
    private final int timeColor;
    private final int lineColor;

    public static String[] monthNames = {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
    };

    public TodayBannerView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        todayText = "Today is Saturday";
        dateText = "July 18";
        timeText = "03:14:51";

        // Each of the four keys must be present, since unboxing a missing value into the int
        // fields throws NullPointerException.
        Map<String, Integer> textColors = ThemeUtils.getTextColors(context);
        headColor = textColors.get("head");
        dayColor = textColors.get("day");
        timeColor = textColors.get("time");
        lineColor = textColors.get("line");

        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
    }

    public void refresh() {
        Calendar todayCalendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based, so it indexes monthNames directly.
        int month = todayCalendar.get(Calendar.MONTH);
        int day = todayCalendar.get(Calendar.DAY_OF_MONTH);

        todayText = "Today is " + DiaryItem.getTodayName();
        dateText = monthNames[month] + " " + day;
        timeText = timeFormat.format(todayCalendar.getTime());

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);

        // draw today line
        Typeface typeface = App.getRobotoThinTypeface();
        paint.setTypeface(typeface);

        paint.setTextSize(ViewHelper.scaleValue(21));
        paint.setColor(headColor);

        Rect rect = new Rect();
        paint.getTextBounds(todayText, 0, todayText.length(), rect);
        // The baseline sits one text size below a 4-unit top margin.
        canvas.drawText(todayText, ViewHelper.scaleValue(6), ViewHelper.scaleValue(4) + paint.getTextSize(), paint);

        // get padding height
        int paddingHeight = ViewHelper.scaleValue(4);
        // The second line starts below the first line's glyph height plus 4 + 7 units.
        int dayLineTop = rect.height() + paddingHeight + ViewHelper.scaleValue(7);

        // draw day line
        typeface = App.getRobotoBoldTypeface();
        paint.setTypeface(typeface);

        paint.setTextSize(ViewHelper.scaleValue(16.5));
        paint.setColor(dayColor);

        paint.getTextBounds(dateText, 0, dateText.length(), rect);
        canvas.drawText(dateText, ViewHelper.scaleValue(6), dayLineTop + paint.getTextSize(), paint);

        // calculate time offset X
        int timeOffsetX = ViewHelper.scaleValue(6) + rect.width() + ViewHelper.scaleValue(16);

        // draw time
        paint.setColor(timeColor);

        paint.getTextBounds(timeText, 0, timeText.length(), rect);
        canvas.drawText(timeText, timeOffsetX, dayLineTop + paint.getTextSize(), paint);

        // calculate vertical line offset X & Y
        int verticalOffsetX = timeOffsetX - ViewHelper.scaleValue(8);
        // rect now holds the time text's bounds, so baseline minus |rect.top| is the top of its
        // glyphs. The next line adds half the leftover height to centre the 11-unit bar on them: a
        // 15-unit glyph height gives (15 − 11) / 2 = 2, which the compound assignment truncates
        // back to int.
        int verticalOffsetY = dayLineTop + (int) paint.getTextSize() - Math.abs(rect.top);

        verticalOffsetY += (Math.abs(rect.top) - ViewHelper.scaleValue(11)) / 2.0f;

        // draw vertical line
        paint.setColor(lineColor);
        canvas.drawRect(verticalOffsetX, verticalOffsetY, verticalOffsetX + ViewHelper.scaleValue(2), verticalOffsetY + ViewHelper.scaleValue(11), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed size whatever the parent offers.
        setMeasuredDimension(ViewHelper.scaleValue(230), ViewHelper.scaleValue(60));
    }
}

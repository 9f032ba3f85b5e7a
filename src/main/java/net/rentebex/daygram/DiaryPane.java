/*
 * Stacks a scrolling month list above a header bar pinned to the bottom, and paints an optional
 * theme bitmap behind both. The header supplies the selected year and month and calls back through
 * StateListener. The DiaryScrollLayout reports taps, long presses and overscroll, which open
 * activities, confirm deletes or arm a search. onConfirmed, onReset and onToggled rebuild the list
 * through crossfadeTo: it makes a new list, fills it with populateDays from DiaryDatabase, and
 * fades the old list out until FadeOutListener removes it. The two overscroll callbacks share
 * pressHeld and pressStartTime.
 */
package net.rentebex.daygram;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Map;

import net.rentebex.daygram.calendar.CalendarHeaderView;
import net.rentebex.daygram.calendar.DayCellView;
import net.rentebex.daygram.calendar.DiaryHeaderView;
import net.rentebex.daygram.calendar.DiaryScrollLayout;
import net.rentebex.daygram.calendar.DiaryScrollLayout.DiaryEventListener;
import net.rentebex.daygram.calendar.DiaryScrollLayout.DiaryLayoutParams;
import net.rentebex.daygram.calendar.TodayBannerView;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.StateListener;
import net.rentebex.daygram.util.ThemeUtils;
import net.rentebex.daygram.util.ViewHelper;

public class DiaryPane extends ViewGroup implements StateListener {

    /**
     * Used only by onDraw to paint themeBitmap.
     */
    private final Paint paint;

    private CalendarHeaderView headerView;
    /**
     * Always the newest list; an older list stays a child while it fades out, and is not laid out
     * again once it is replaced here.
     */
    private DiaryScrollLayout calendarView;
    /**
     * Banner placed at the top of the list, recreated by each populateDays.
     */
    private TodayBannerView timelineView;

    /**
     * Set and cleared by the single-argument addView and removeView for children tagged "cover";
     * onLayout sizes it over everything except the header.
     */
    private View coverView;
    private Bitmap themeBitmap;

    /**
     * 1 gives a row for each day up to the last shown day, 2 gives only days with entries; stored
     * under "list.style".
     */
    private int listStyle = 1;

    /**
     * Set only when a pull from the bottom stops exactly at the range; onOverscrollBottom then
     * requires it to have been held for more than 150 ms.
     */
    private boolean pressHeld = false;
    private long pressStartTime = 0L;

    public DiaryPane(Context context) {
        super(context);
        this.paint = new Paint();

        // Runs first because the header and list must exist before layout or any callback reads
        // them.
        initViews(context);

        // A ViewGroup skips onDraw unless this is cleared, and the theme bitmap would never be
        // painted.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
    }

    /**
     * Each call builds a new list, overwrites calendarView and adds it as a child; removing the
     * previous list is the caller's job, as crossfadeTo does.
     */
    private View createCalendarView() {
        calendarView = new DiaryScrollLayout(getContext());
        calendarView.setDiaryEventListener(new DiaryEventListener() {
            @Override
            public void onEntryLongPressed(DiaryItem item) {
                confirmDelete(item);
            }

            @Override
            public void onPreviousMonth() {
                headerView.previousMonth();
            }

            @Override
            public void onNextMonth() {
                headerView.nextMonth();
            }

            @Override
            public void onDayTapped(Integer day) {
                openNewEntry(day);
            }

            @Override
            public void onEntryTapped(DiaryItem item) {
                // Today's entry gets setPinned(true) before it is put in the intent.
                if (item.isToday()) {
                    item.setPinned(true);
                }
                Intent intent = new Intent(getContext(), ContentActivity.class);
                intent.putExtra("item", item);
                getContext().startActivity(intent);
            }

            // Pulling past the range turns the add button into a search button;
            // holding it there arms the search, which opens on release.
            @Override
            public boolean onOverscroll(int pull, int range, boolean startedAtBottom) {
                // Each callback unlocks scrolling; only the arming branch locks it again.
                calendarView.unlockScrolling();

                // Any further movement clears an earlier arm, so the search stays armed only if
                // the last pull ended exactly at the range.
                if (pressHeld) {
                    pressHeld = false;
                    pressStartTime = 0L;
                }

                ImageButton addButton = headerView.getAddButton();
                // Below 20 scaled units the button goes back to full opacity and its icon is left
                // as it is.
                if (pull < ViewHelper.scaleValue(20)) {
                    if (com.nineoldandroids.view.ViewHelper.getAlpha(addButton) < 1) {
                        com.nineoldandroids.view.ViewHelper.setAlpha(addButton, 1);
                    }
                    return false;
                }

                // Fades from 1 at pull 0 to 0.5 at pull == range; e.g. range 100, pull 40 gives
                // (60/100)*0.5+0.5 = 0.8.
                float alpha = ((float)(range - pull) / (float)range) * 0.5F + 0.5F;
                // The search icon needs both a pull from the bottom and a pull of at least the
                // range; otherwise the add icon is shown at the faded alpha.
                if (startedAtBottom && pull >= range) {
                    com.nineoldandroids.view.ViewHelper.setAlpha(addButton, 1);
                    addButton.setImageResource(R.drawable.search_icon);

                    // Only a pull exactly at the range arms the search; a pull beyond it
                    // just shows the search icon.
                    if (pull == range) {
                        pressHeld = true;
                        pressStartTime = System.currentTimeMillis();
                        calendarView.lockScrolling();
                        return false;
                    }
                } else {
                    addButton.setImageResource(R.drawable.button_add_today);
                    com.nineoldandroids.view.ViewHelper.setAlpha(addButton, alpha);
                }
                return false;
            }

            @Override
            public void onOverscrollBottom() {
                calendarView.unlockScrolling();

                long now = System.currentTimeMillis();
                // Example: armed at t=1000, a release at t=1151 opens search, but a release at
                // t=1150 does nothing.
                if (pressHeld && pressStartTime + 150L < now) {
                    pressHeld = false;
                    pressStartTime = 0L;

                    // The button is put back to the add icon at full opacity before search opens,
                    // so it is not left showing the search icon.
                    ImageButton addButton = headerView.getAddButton();
                    addButton.setImageResource(R.drawable.button_add_today);
                    com.nineoldandroids.view.ViewHelper.setAlpha(addButton, 1);

                    openSearch();
                }
            }
        });

        addView(calendarView);
        // With a theme set, the list is transparent so that the bitmap drawn in onDraw shows
        // through.
        if (ThemeUtils.getThemeName(getContext()) != null) {
            calendarView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            calendarView.setBackgroundColor(ColorPalette.defaultBackground);
        }
        return calendarView;
    }

    private void openSearch() {
        Intent intent = new Intent(getContext(), SearchActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public void addView(View child) {
        // Only a tag equal to "cover" counts; other children are added unchanged.
        if (child != null && child.getTag() != null && child.getTag().equals("cover")) {
            coverView = child;
        }

        super.addView(child);
    }

    public void addToday() {
        headerView.addToday();
    }

    public void refreshTimeline() {
        if (timelineView != null) {
            timelineView.refresh();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (themeBitmap != null) {
            // Drawn unscaled at the top-left corner, beneath all children.
            canvas.drawBitmap(themeBitmap, 0, 0, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // The header is measured first because its height sets the list's bottom edge and the
        // cover's height.
        headerView.measure(
                MeasureSpec.makeMeasureSpec(width - paddingLeft - paddingRight, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - paddingTop - paddingBottom, MeasureSpec.AT_MOST)
        );
        // Example: height 1000, no padding, header 120 tall: header 880–1000, list 0–880, cover
        // 0–880.
        headerView.layout(
                paddingLeft,
                height - paddingBottom - headerView.getMeasuredHeight(),
                width - paddingRight,
                height - paddingBottom
        );

        // Measured AT_MOST, but still laid out over the whole area above the header.
        calendarView.measure(
                MeasureSpec.makeMeasureSpec(width - paddingLeft - paddingRight, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - paddingTop - paddingBottom - headerView.getMeasuredHeight(), MeasureSpec.AT_MOST)
        );
        calendarView.layout(
                paddingLeft,
                paddingTop,
                width - paddingRight,
                height - paddingBottom - headerView.getMeasuredHeight()
        );

        if (coverView != null) {
            // The cover ignores padding and spans the full width.
            coverView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - headerView.getMeasuredHeight(), MeasureSpec.EXACTLY)
            );
            coverView.layout(
                    0,
                    0,
                    width,
                    height - headerView.getMeasuredHeight()
            );
        }
    }

    @Override
    public void removeView(View view) {
        if (view != null && view.getTag() != null && view.getTag().equals("cover")) {
            coverView = null;
        }
        super.removeView(view);
    }

    public void setThemeBitmap(Bitmap bitmap) {
        themeBitmap = bitmap;
        // Same background rule as createCalendarView, applied to the current list only.
        if (ThemeUtils.getThemeName(getContext()) != null) {
            calendarView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            calendarView.setBackgroundColor(ColorPalette.defaultBackground);
        }
        invalidate();
    }

    @Override
    public void onConfirmed() {
        // Rebuilds the list with a crossfade and no follow-up action.
        crossfadeTo(null);
    }

    public void populateDays() {
        int space = ViewHelper.scaleValue(5);

        // Clears and refills the current calendarView, so crossfadeTo must have swapped in the new
        // list before calling this.
        calendarView.removeAllViews();
        timelineView = new TodayBannerView(getContext());
        calendarView.addView(timelineView, new DiaryLayoutParams(space));

        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Defaults: 2 preview lines and style 1. The style is read back from prefs here, so a
        // value that onReset wrote is picked up.
        int previewLines = prefs.getInt("timeline.preview", 2);
        listStyle = prefs.getInt("list.style", 1);

        // offset accumulates the top handed to each child's layout params. In style 1 each entry
        // adds 10 + 60 and each empty day adds 10 + 30, both scaled.
        int offset = ColorPalette.cellSpacing;
        int selectedYear = headerView.getSelectedYear();
        int selectedMonth = headerView.getSelectedMonth();

        boolean isCurrentMonth = selectedYear == AppUtils.getYear() && selectedMonth == AppUtils.getMonth();
        // For the current month the list stops at today; e.g. on the 12th, lastDay is 12.
        int lastDay = isCurrentMonth ? AppUtils.getDayOfMonth() : AppUtils.getDaysInMonth(selectedYear, selectedMonth);

        // Themed dots for days without an entry
        Map<String, Integer> colors = ThemeUtils.getDayNumberColors(getContext());
        // Without theme colors these stay null, and the drawable dots are used instead.
        Bitmap emptyBitmap = null, emptyBitmapSunday = null;

        if (colors != null) {
            float factor = getResources().getDisplayMetrics().density;
            Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            iconPaint.setStyle(Paint.Style.FILL);

            // At density 2: a 60 px square with a circle centred at 34.5 px and 8.5 px across the
            // radius.
            int iconSize = (int)(30F * factor);
            float center = 17.25F * factor;
            float radius = factor * 4.25F;
            emptyBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(emptyBitmap);
            iconPaint.setColor(colors.get("normal"));
            canvas.drawCircle(center, center, radius, iconPaint);

            emptyBitmapSunday = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(emptyBitmapSunday);
            iconPaint.setColor(colors.get("sunday"));
            canvas.drawCircle(center, center, radius, iconPaint);
        }

        for (int dayOfMonth = 1; dayOfMonth <= lastDay; dayOfMonth ++) {
            DiaryItem item = DiaryDatabase.findByDate(selectedYear, selectedMonth, dayOfMonth);

            if (listStyle == 1) {
                int extraSpace;
                int cellHeight;
                if (item != null) {
                    DayCellView dayCellView = new DayCellView(getContext(), previewLines);
                    dayCellView.setItem(item);
                    // Entry cells are tagged with their item and empty days with an Integer day,
                    // so the two kinds can be told apart.
                    dayCellView.setTag(item);

                    extraSpace = ViewHelper.scaleValue(10);
                    calendarView.addView(dayCellView, new DiaryLayoutParams(offset + extraSpace));
                    offset += extraSpace;
                    cellHeight = ViewHelper.scaleValue(60);
                } else {
                    // An empty today in the current month ends the loop, so it gets no dot; being
                    // lastDay, it would have been the final row anyway.
                    if (dayOfMonth == AppUtils.getDayOfMonth() && selectedMonth == AppUtils.getMonth()
                            && selectedYear == AppUtils.getYear()) {
                        break;
                    }

                    // Sundays use the "sunday" theme color or the red dot drawable.
                    boolean sunday = AppUtils.getDayOfWeek(selectedYear, selectedMonth, dayOfMonth) == Calendar.SUNDAY;

                    ImageView dayCellView = new ImageView(getContext());
                    dayCellView.setBackgroundResource(0);

                    if (emptyBitmap != null) {
                        dayCellView.setImageBitmap(sunday ? emptyBitmapSunday : emptyBitmap);
                    } else {
                        dayCellView.setImageResource(sunday ? R.drawable.button_add_dot_red : R.drawable.button_add_dot);
                    }
                    dayCellView.setTag(new Integer(dayOfMonth));
                    extraSpace = ViewHelper.scaleValue(10);

                    calendarView.addView(dayCellView, new DiaryLayoutParams(offset + extraSpace));
                    offset += extraSpace;
                    cellHeight = ViewHelper.scaleValue(30);
                }
                offset += cellHeight;
            } else if (listStyle == 2) {
                if (item == null) {
                    continue;
                }
                DiaryHeaderView dayCellHeader = new DiaryHeaderView(getContext());
                dayCellHeader.setItem(item);
                dayCellHeader.setTag(item);

                int wideSpace = ViewHelper.scaleValue(19);
                dayCellHeader.setPadding(wideSpace, 0, wideSpace, 0);

                calendarView.addView(dayCellHeader, new DiaryLayoutParams(offset + ViewHelper.scaleValue(5), true));
            }
        }
    }

    public boolean dismissCover() {
        // Returns the header's result unchanged.
        return headerView.dismissCover();
    }

    public void scrollCalendar() {
        // Scrolls the current list, not one that is fading out.
        calendarView.arrowScroll(View.FOCUS_DOWN);
    }

    private void initViews(Context context) {
        headerView = new CalendarHeaderView(context);
        headerView.setStateListener(this);
        // Added before the list so that it is the first child and exists before any list callback
        // reads it.
        addView(headerView);

        createCalendarView();
    }

    @Override
    public void onReset() {
        // Swaps 1 and 2; any other value is kept but still written back.
        if (listStyle == 1) {
            listStyle = 2;
        } else if (listStyle == 2) {
            listStyle = 1;
        }
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // commit writes synchronously, so the populateDays inside the following rebuild reads the
        // new style.
        prefs.edit().putInt("list.style", listStyle).commit();
        onConfirmed();
    }

    @Override
    public void onToggled(final boolean scroll) {
        int year = AppUtils.getYear();
        int month = AppUtils.getMonth();
        boolean sameMonth = (year == headerView.getSelectedYear())
                && month == headerView.getSelectedMonth();
        // Only a month change rebuilds the list; then the optional scroll waits for the end action
        // that runs after the 390 ms fade.
        if (!sameMonth) {
            headerView.setYearMonth(year, month);
            crossfadeTo(new Runnable() {
                @Override
                public void run() {
                    if (scroll) {
                        scrollCalendar();
                    }
                }
            });
        } else {
            if (scroll) {
                scrollCalendar();
            }
        }
    }

    public void crossfadeTo(Runnable endAction) {
        // Captured before createCalendarView overwrites calendarView, so the fade-out targets the
        // old list.
        View prevView = calendarView;
        View nextView = createCalendarView();

        // Fills the list just created, because populateDays works on the calendarView field.
        populateDays();

        AlphaAnimation anim = new AlphaAnimation(1F, 0F);
        anim.setDuration(390L);
        anim.setAnimationListener(new FadeOutListener(this, prevView, endAction));

        AlphaAnimation anim2 = new AlphaAnimation(0F, 1F);
        anim2.setDuration(390L);

        // Both 390 ms fades start together; the old list's listener later removes it.
        prevView.startAnimation(anim);
        nextView.startAnimation(anim2);
    }

    private void confirmDelete(final DiaryItem item) {
        String message = getContext().getString(R.string.context_delete_confirm, item.getDateString());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes from DiaryDatabase, then rebuilds the list so the row disappears.
                DiaryDatabase.delete(item);
                onConfirmed();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Unlike a tap on an entry, this passes the selected year and month, the tapped day and
     * "editor.required" rather than an item.
     */
    private void openNewEntry(int dateOfMonth) {
        int year = headerView.getSelectedYear();
        int month = headerView.getSelectedMonth();

        Intent intent = new Intent(getContext(), ContentActivity.class);
        intent.putExtra("item.year", year);
        intent.putExtra("item.month", month);
        intent.putExtra("item.day", dateOfMonth);
        intent.putExtra("editor.required", true);
        getContext().startActivity(intent);
    }
}

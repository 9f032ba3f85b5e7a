/*
 * Shows the calendar's header bar: month and year buttons on the left, a centred add-today button,
 * and toggle and settings buttons on the right, over a few drawn divider bars. It keeps the
 * displayed month as a 0-based index into TodayBannerView.monthNames and the year as a plain
 * number, and each change path (picker choice, nextMonth, previousMonth, addToday, setYearMonth)
 * rewrites the labels it affects. Tapping the month or year button adds a full-size picker on top
 * of the buttons and a tap-catching cover in the parent view. Choosing a value fades the picker
 * out and reports through StateListener.onConfirmed, while tapping the cover dismisses it without
 * reporting. setStateListener must be called before any button or month step that reports.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;

import net.rentebex.daygram.App;
import net.rentebex.daygram.ContentActivity;
import net.rentebex.daygram.R;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.setting.SettingActivity;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.StateListener;
import net.rentebex.daygram.util.ViewHelper;

public class CalendarHeaderView extends ViewGroup {
    private final Paint paint;

    /**
     * Index 0–11, so getSelectedMonth adds one: index 0 is January and is reported as 1.
     */
    private int month = 1;
    private int year = 0;

    private ImageButton addButton;
    private Button yearButton;
    private Button monthButton;
    /**
     * Receives onConfirmed after month or year changes, onToggled(true) on a long press of the add
     * button and onReset from the toggle button; it is called without a null check.
     */
    private StateListener callback;

    /**
     * Non-null only while a picker is showing or fading out; removeCover clears both pickers once
     * its fade ends, and onLayout skips a null picker.
     */
    private MonthScrollView monthPicker;
    private YearPickerView yearPicker;
    /**
     * The current cover, which lives in the parent view rather than in this header.
     */
    private View coverView;

    private ImageButton settingsButton;
    private ImageButton toggleButton;

    public CalendarHeaderView(Context context) {
        super(context);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init(context);
    }

    public ImageButton getAddButton() {
        return addButton;
    }

    public int getSelectedMonth() {
        return month + 1;
    }

    public int getSelectedYear() {
        return year;
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(Color.parseColor("#393939"));

        // Draws a 5-unit-wide filled bar at x 16, then 1-unit dividers at 16 + 5 + 74 = 95 and 95
        // + 45 = 140, and a last one mirrored at width minus 140, all in scaled units.
        float x = ViewHelper.scaleValue(16);
        // The y value centres 13.5-unit bars vertically.
        float y = (getHeight() - ViewHelper.scaleValue(13.5f)) / 2.0f;

        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + ViewHelper.scaleValue(5), y + ViewHelper.scaleValue(13.5f), paint);

        x += ViewHelper.scaleValue(5) + ViewHelper.scaleValue(74);
        // The dividers are 13 units tall against the first bar's 13.5, so they share its top but
        // end half a unit higher.
        canvas.drawRect(x, y, x + ViewHelper.scaleValue(1), y + ViewHelper.scaleValue(13), paint);

        x += ViewHelper.scaleValue(45);
        canvas.drawRect(x, y, x + ViewHelper.scaleValue(1), y + ViewHelper.scaleValue(13), paint);

        // Mirrors the previous divider's offset from the right edge: with x at 140 units, this
        // line is drawn 140 units from the right.
        x = getWidth() - x;
        canvas.drawRect(x, y, x + ViewHelper.scaleValue(1), y + ViewHelper.scaleValue(13), paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        // Offsets are scaled units; the month button is fixed at 66 units wide and starts 25 units
        // from the left.
        int left = ViewHelper.scaleValue(25);

        // measure and layout month button
        monthButton.measure(
                MeasureSpec.makeMeasureSpec(ViewHelper.scaleValue(66), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        );
        ViewHelper.layoutVerticallyCentered(monthButton, left, height);

        // measure and layout year button
        yearButton.measure(
                MeasureSpec.makeMeasureSpec(ViewHelper.scaleValue(42), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        );
        // Reads the month button's right edge, so the month button must be laid out before this
        // line; the year button then sits 6 scaled units to its right.
        left = monthButton.getRight() + ViewHelper.scaleValue(6);
        ViewHelper.layoutVerticallyCentered(yearButton, left, height);

        // layout center add button
        addButton.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        );
        ViewHelper.layoutCentered(addButton, width, height);

        // layout settings button
        settingsButton.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        );
        // Right-aligns the settings button 10 scaled units from the header's right edge, using the
        // width measured just above.
        left = width - ViewHelper.scaleValue(10) - settingsButton.getMeasuredWidth();
        ViewHelper.layoutVerticallyCentered(settingsButton, left, height);

        // layout toggle button
        toggleButton.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        );
        // Depends on the settings button's left edge set by the previous layout call, so these two
        // blocks must stay in this order; the toggle sits 8 scaled units left of it.
        left = settingsButton.getLeft() - ViewHelper.scaleValue(8) - toggleButton.getMeasuredWidth();
        ViewHelper.layoutVerticallyCentered(toggleButton, left, height);

        // layout month picker
        if (monthPicker != null) {
            // A showing picker is forced to the header's full size so it covers every button; it
            // was added after the buttons, so it draws above them.
            monthPicker.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
            monthPicker.layout(0, 0, width, height);
        }

        // layout year picker
        if (yearPicker != null) {
            yearPicker.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
            yearPicker.layout(0, 0, width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Ignores the height spec and always reports ColorPalette.headerHeight; the width is the
        // spec size whatever its mode.
        setMeasuredDimension(width, ColorPalette.headerHeight);
    }

    public void setStateListener(StateListener listener) {
        callback = listener;
    }

    /**
     * callback must be set through setStateListener() before a picker or month step confirms, or the
     * confirm call throws NullPointerException.
     */
    private void showMonthPicker() {
        // The cover goes into the parent first, so removeCover later finds it there.
        addCover();

        // create and display month picker
        monthPicker = new MonthScrollView(getContext(), year);
        monthPicker.setSelectedMonth(month);
        monthPicker.setMonthChooseListener(
                new MonthScrollView.MonthChooseListener() {
                    @Override
                    public void onMonthChosen(int monthIndex) {
                        // For example, monthIndex 12 becomes index 11, December.
                        month = monthIndex - 1;
                        monthButton.setText(TodayBannerView.monthNames[month]);

                        // Starts the picker fade-out and drops the cover before the listener is
                        // told, so onConfirmed runs with the new month already stored.
                        removeCover(coverView);

                        callback.onConfirmed();
                    }
                }
        );
        addView(monthPicker);

        // set month picker elevation if sdk >= 21
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            monthPicker.setElevation(15.0f);

        // animate month picker appearance
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        // Fades in over 350 ms; the fade-out in removeCover takes 300 ms.
        animation.setDuration(350);
        monthPicker.startAnimation(animation);
    }

    private void showYearPicker() {
        addCover();

        // create and display year picker
        yearPicker = new YearPickerView(getContext(), year);
        yearPicker.setYearChooseListener(
                new YearPickerView.YearChooseListener() {
                    @Override
                    public void onYearChosen(int year) {
                        // The parameter shadows the field, so the qualified name is needed to
                        // store the choice.
                        CalendarHeaderView.this.year = year;
                        yearButton.setText(String.valueOf(year));

                        removeCover(coverView);

                        callback.onConfirmed();
                    }
                }
        );
        addView(yearPicker);

        // set year picker elevation if sdk >= 21
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            yearPicker.setElevation(15.0f);

        // animate year picker appearance
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(350);
        yearPicker.startAnimation(animation);
    }

    private void addCover() {
        // A fresh, clickable, blank view added to the parent, which must be a ViewGroup for the
        // cast below; a tap on it removes the picker without calling the listener.
        coverView = new View(getContext());
        coverView.setClickable(true);
        coverView.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeCover(view);
                    }
                }
        );
        coverView.setTag("cover");
        ((ViewGroup) getParent()).addView(coverView);
    }

    public void nextMonth() {
        // Stops at the current month: AppUtils.getMonth() is compared with month + 1, so it is
        // 1-based; when the header already shows the current month and year, the device vibrates
        // for 120 ms and nothing changes or is reported.
        if (year == AppUtils.getYear() && month + 1 == AppUtils.getMonth()) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(120);
            return;
        }

        // Past index 11 the month wraps to 0 and the year goes up, so index 11 becomes January of
        // the next year.
        month++;
        if (month > 11) {
            month = 0;
            year++;
        }

        monthButton.setText(TodayBannerView.monthNames[month]);
        yearButton.setText(String.valueOf(year));

        callback.onConfirmed();
    }

    public void previousMonth() {
        // Wraps from index 0 to 11 of the previous year, then relabels and reports like nextMonth.
        month--;
        if (month < 0) {
            year--;
            month = 11;
        }

        monthButton.setText(TodayBannerView.monthNames[month]);
        yearButton.setText(String.valueOf(year));

        callback.onConfirmed();
    }

    private void init(Context context) {
        // ViewGroup skips onDraw by default; clearing this flag lets the divider bars draw.
        setWillNotDraw(false);

        // by default, this is today
        month = AppUtils.getMonth() - 1;
        year = AppUtils.getYear();

        setBackgroundColor(ColorPalette.headerColor);
        // Month and year are set first because createButtons reads them for the initial labels.
        createButtons(context);
    }

    private void createButtons(Context context) {
        // create month button
        monthButton = new Button(context);
        monthButton.setTypeface(App.getSansTypeface());
        monthButton.setTextColor(ColorPalette.headerTextColor);
        monthButton.setText(TodayBannerView.monthNames[month]);

        styleButton(monthButton);

        monthButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMonthPicker();
                    }
                }
        );
        addView(monthButton);

        // create year button
        yearButton = new Button(context);
        yearButton.setTypeface(App.getSansTypeface());
        yearButton.setTextColor(ColorPalette.headerTextColor);
        yearButton.setText(String.valueOf(year));

        styleButton(yearButton);

        yearButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showYearPicker();
                    }
                }
        );
        addView(yearButton);

        // add button
        addButton = new ImageButton(context);
        addButton.setImageResource(R.drawable.button_add_today);

        styleButton(addButton);

        addButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addToday();
                    }
                }
        );
        addButton.setOnLongClickListener(
                new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning true consumes the long press, so the normal click, addToday,
                        // does not also run.
                        callback.onToggled(true);
                        return true;
                    }
                }
        );
        addView(addButton);

        // settings button
        settingsButton = new ImageButton(context);
        settingsButton.setImageResource(R.drawable.button_setting);

        styleButton(settingsButton);

        settingsButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), SettingActivity.class);
                        getContext().startActivity(intent);
                    }
                }
        );
        addView(settingsButton);

        // toggle button
        toggleButton = new ImageButton(context);
        toggleButton.setImageResource(R.drawable.button_toggleview);

        styleButton(toggleButton);

        toggleButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The toggle button only reports onReset; what changes is left to the
                        // listener.
                        callback.onReset();
                    }
                }
        );
        addView(toggleButton);
    }

    private void styleButton(View button) {
        // Resource 0 clears the background, leaving only the text or icon.
        button.setBackgroundResource(0);
        button.setPadding(0, 0, 0, 0);

        // ImageButton is not a Button subclass, so only the month and year buttons get the 22.5
        // dip text size.
        if (button instanceof Button)
            ((Button) button).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.5f);
    }

    public boolean dismissCover() {
        // Returns false with nothing to dismiss; otherwise it returns true when a picker fade-out
        // starts.
        if (coverView == null)
            return false;
        return removeCover(coverView);
    }

    private boolean removeCover(View cover) {
        ((ViewGroup) getParent()).removeView(cover);

        // The month picker wins if both exist; when neither does, the cover has already been
        // removed and false is returned.
        final View pickerView = monthPicker != null ? monthPicker : yearPicker;
        if (pickerView == null)
            return false;

        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The fields stay set until the fade finishes, so the picker stays laid
                        // out during the 300 ms animation; all three are cleared together here.
                        removeView(pickerView);

                        monthPicker = null;
                        yearPicker = null;
                        coverView = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }
        );
        pickerView.startAnimation(animation);
        return true;
    }

    public void addToday() {
        int year = AppUtils.getYear();
        int month = AppUtils.getMonth();
        int day = AppUtils.getDayOfMonth();

        Intent intent = new Intent(getContext(), ContentActivity.class);

        // An existing entry for today is opened pinned; otherwise the date parts go as separate
        // extras with editor.required set to true.
        if (DiaryDatabase.hasEntry(year, month, day)) {
            DiaryItem item = DiaryDatabase.findByDate(year, month, day);
            item.setPinned(true);
            intent.putExtra("item", item);
        } else {
            intent.putExtra("item.year", year);
            intent.putExtra("item.month", month);
            intent.putExtra("item.day", day);
            intent.putExtra("editor.required", true);
        }

        getContext().startActivity(intent);

        // update month/year
        this.year = year;
        this.month = month - 1;

        yearButton.setText(String.valueOf(year));
        monthButton.setText(TodayBannerView.monthNames[this.month]);
    }

    public void setYearMonth(int year, int month) {
        // Expects a 1-based month, so 12 becomes index 11, December; the listener is not called.
        this.month = month - 1;
        monthButton.setText(TodayBannerView.monthNames[this.month]);

        this.year = year;
        yearButton.setText(String.valueOf(this.year));
    }
}

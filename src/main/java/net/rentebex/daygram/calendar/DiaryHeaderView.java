/*
 * Shows a diary entry as one wrapping paragraph of the form "16 Thursday / text", styled by three
 * spans: a bold date, a bold weekday with its own color on Sunday, and the body in the chosen
 * font. Font size, font choice and tint color are read from settings and the theme once, in the
 * constructor, before any item can be set. The header's height follows the measured text, and the
 * text view fills the padded width.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import net.rentebex.daygram.App;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.ThemeUtils;

import static net.rentebex.daygram.util.ViewHelper.parseHexWithAlpha;
import static net.rentebex.daygram.util.ViewHelper.scaleValue;

public class DiaryHeaderView extends ViewGroup {
    private TextView textView;
    private DiaryItem item;
    /**
     * systemFont, fontSize and textColor are read by the span classes each time they paint or
     * measure.
     */
    private boolean systemFont;
    private int fontSize;
    private int textColor;

    public DiaryHeaderView(Context context) {
        super(context);
        applyPreferences(context);
    }

    public DiaryItem getItem() {
        return item;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        int leftX = getPaddingLeft();
        int rightX = width - getPaddingRight();

        textView.layout(leftX, 0, rightX, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // The very large AT_MOST bound lets the text view report its natural wrapped height, which
        // becomes the header's own height.
        textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9999, MeasureSpec.AT_MOST));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), textView.getMeasuredHeight());
    }

    public void setItem(DiaryItem item) {
        this.item = item;
        final String day = String.valueOf(item.getDay());
        final String dayName = item.getWeekdayName();
        final String text = String.format("%s %s / %s", day, dayName, item.getText());
        final boolean sunday = item.getDayOfWeek() == Calendar.SUNDAY;

        SpannableString spanned = new SpannableString(text);
        int i = 0;
        spanned.setSpan(new DateTextSpan(), i, i + day.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        i += day.length();
        // The weekday span covers the space before the name, the name and the space after it. For
        // "16 Thursday / hi" the date span is [0,2), the weekday span [2,12) and the body span
        // [12,16), which starts at the slash.
        spanned.setSpan(new WeekdayTextSpan(sunday), i, i + 2 + dayName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        i += 2 + dayName.length();
        spanned.setSpan(new BodyTextSpan(), i, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spanned);
    }

    private void applyPreferences(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.fontSize = ColorPalette.getFontSizePx(prefs.getInt("font.size", 3));
        this.systemFont = prefs.getBoolean("system.font.enabled", false);
        this.textColor = ThemeUtils.getTintColor(context);

        textView = new TextView(context);
        textView.setPadding(0, 0, 0, 0);
        textView.setLineSpacing(scaleValue(4.4), 1);

        if (systemFont) {
            textView.setTypeface(Typeface.DEFAULT);
        } else {
            textView.setTypeface(App.getGeorgiaTypeface());
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        int textColor = parseHexWithAlpha("#ffffff", 0.93f);

        textView.setTextColor(textColor);
        textView.setTextColor(this.textColor);
        addView(textView);
    }

    /**
     * Each span applies the same paint settings in both the measure and draw callbacks, so the
     * widths measured for wrapping match what is drawn. The empty family name passed to super
     * plays no part, since applyPaint sets the typeface directly.
     */
    class DateTextSpan extends TypefaceSpan {
        public DateTextSpan() {
            super("");
        }

        private void applyPaint(Paint paint) {
            paint.setTypeface(App.getGeorgiaBoldTypeface());
            paint.setTextSize(fontSize);
            paint.setColor(textColor);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyPaint(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyPaint(paint);
        }
    }

    class WeekdayTextSpan extends TypefaceSpan {
        int color = 0;

        public WeekdayTextSpan(boolean sunday) {
            super("");
            // The weekday color is fixed when the span is built, unlike the other spans, which
            // read textColor at paint time.
            this.color = sunday ? ColorPalette.sundayColor : textColor;
        }

        private void applyPaint(Paint paint) {
            paint.setTypeface(App.getGeorgiaBoldTypeface());
            paint.setTextSize(fontSize);
            paint.setColor(color);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyPaint(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyPaint(paint);
        }
    }

    class BodyTextSpan extends TypefaceSpan {
        public BodyTextSpan() {
            super("");
        }

        /**
         * Only the body follows the system-font setting; the date and weekday spans use the bold
         * typeface from App.
         */
        private void applyPaint(Paint paint) {
            if (systemFont) {
                paint.setTypeface(Typeface.DEFAULT);
            } else {
                paint.setTypeface(App.getGeorgiaTypeface());
            }
            paint.setTextSize(fontSize);
            paint.setColor(textColor);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyPaint(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyPaint(paint);
        }
    }
}

/*
 * Draws one diary day as a fixed-height row. A narrow date column on the left shows the short
 * weekday in a top box and the day number below it, and the entry text sits in a child TextView to
 * its right. The font choice and size are read from saved settings once, at construction. When a
 * theme name is set, the cell paints translucent overlay blocks instead of borders and hatching,
 * and keeps its background transparent. setItem must be called before the first draw, since onDraw
 * reads the item's date.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import net.rentebex.daygram.App;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.util.ColorPalette;

import static net.rentebex.daygram.util.ThemeUtils.getThemeName;
import static net.rentebex.daygram.util.ViewHelper.applyAlpha;
import static net.rentebex.daygram.util.ViewHelper.parseHexWithAlpha;
import static net.rentebex.daygram.util.ViewHelper.scaleValue;

public class DayCellView extends ViewGroup {
    static Typeface dayTypeface = App.getAvenirTypeface();
    static Typeface dateTypeface = App.getGeorgiaTypeface();
    static int borderColor = parseHexWithAlpha("#494949", 0.94f);
    static int gridColor = Color.parseColor("#d5d5d1");
    static int entryTextColor = ColorPalette.entryTextColor;
    static int textColor = Color.parseColor("#1e1e1e");
    /**
     * One Paint is shared by every cell, so each draw sets the color, style, size and typeface it
     * relies on rather than trusting what an earlier cell left.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView textView;
    private DiaryItem item;
    private boolean transparent = false;

    public DayCellView(Context context, int numLines) {
        super(context);
        init(context, numLines);
    }

    private void init(Context context, int numLines) {
        this.transparent = getThemeName(context) != null;

        setWillNotDraw(false);
        setWillNotCacheDrawing(false);

        // Add text view.
        final SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The stored font size is an index, defaulting to 3, that ColorPalette turns into pixels.
        final int fontSize = ColorPalette.getFontSizePx(prefs.getInt("font.size", 3));
        final boolean systemFont = prefs.getBoolean("system.font.enabled", false);

        textView = new TextView(context);
        if (systemFont) {
            textView.setTypeface(Typeface.DEFAULT);
        } else {
            textView.setTypeface(App.getGeorgiaTypeface());
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textView.setTextColor(entryTextColor);
        if (transparent) {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
        textView.setSingleLine(false);
        textView.setLineSpacing(scaleValue(4.4), 1);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // numLines fixes the text view's height in lines, whatever the entry length.
        textView.setLines(numLines);
        addView(textView);

        if (transparent) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public DiaryItem getItem() {
        return item;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // border
        if (!transparent) {
            paint.setStrokeWidth(scaleValue(2));
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }

        // Left side.
        final float top = 0;
        final float bottom = getHeight();
        final float left = 0;
        final float right = scaleValue(42);
        RectF topRect = new RectF(left, top, right, scaleValue(21));
        RectF bottomRect = new RectF(left, scaleValue(21), right, bottom);

        if (!transparent) {
            // Diagonal hatch lines.
            canvas.save();
            // Clipping to the top box, inset by one unit at the top and left, keeps the slanted
            // lines inside it.
            canvas.clipRect(scaleValue(1), scaleValue(1), topRect.right, topRect.bottom);
            paint.setStrokeWidth(scaleValue(1.25));
            paint.setColor(gridColor);
            // Each line drops 21 units leftward over the box's 21-unit height, a 45-degree slant.
            // That is why x runs 21 units past the right edge: it lets the last lines reach the
            // lower right corner. The lines are 3.5 units apart.
            for (float x = topRect.left; x < topRect.right + scaleValue(21); x += scaleValue(3.5)) {
                final float offset = scaleValue(21);
                canvas.drawLine(x, topRect.top + 1, x - offset, topRect.bottom, paint);
            }
            canvas.restore();
        }

        if (!transparent) {
            // Top and bottom left.
            paint.setStrokeWidth(scaleValue(1));
            paint.setColor(borderColor);
            canvas.drawRect(topRect, paint);
            canvas.drawRect(bottomRect, paint);
        }

        paint.setStyle(Paint.Style.FILL);

        if (transparent) {
            paint.setColor(applyAlpha(ColorPalette.overlayColor, ColorPalette.overlayAlpha));
            topRect = new RectF(left, top, right, scaleValue(21));
            // The bottom block starts at 22 and the right block at 43, one unit past the column
            // edges, so the gaps show through as separator lines.
            bottomRect = new RectF(left, scaleValue(22), right, bottom);
            canvas.drawRect(topRect, paint);
            canvas.drawRect(bottomRect, paint);

            // Background right of the date column.
            final RectF sep = new RectF(scaleValue(43), top, getWidth(), bottom);
            canvas.drawRect(sep, paint);
        }

        // The text.
        final Rect bounds = new Rect();

        // Day of the week (MON)
        final String dayName = item.getShortWeekdayName();
        paint.setTypeface(dayTypeface);
        paint.setTextSize(scaleValue(11));
        paint.setColor(textColor);
        paint.getFontMetrics();
        final float dayHorizSize = paint.measureText(dayName);
        paint.getTextBounds(dayName, 0, dayName.length(), bounds);
        // The x offset centres the measured width in the box. The baseline sits at the box's
        // middle plus half the glyph's height above the baseline, which centres the ink
        // vertically. For a 21-unit box and a bounds.top of -8, the baseline lands at 10.5 + 4 =
        // 14.5.
        canvas.drawText(dayName, topRect.left + (topRect.width() - dayHorizSize) / 2f, topRect.top + (topRect.height()) / 2f + Math.abs(bounds.top) / 2f, paint);

        // Day date (16)
        final String monthDay = String.valueOf(item.getDay());
        paint.setTypeface(dateTypeface);
        paint.setTextSize(scaleValue(20.5f));
        // Sunday is detected by its short name, so this depends on the SUN entry in
        // DiaryItem.shortDayNames.
        paint.setColor(Color.parseColor(dayName.equals("SUN") ? "#a84545" : "#343433"));

        paint.getFontMetrics();
        float monthDayHorizSize = paint.measureText(monthDay);
        paint.getTextBounds(monthDay, 0, monthDay.length(), bounds);
        canvas.drawText(monthDay, bottomRect.left + (bottomRect.width() - monthDayHorizSize) / 2f, bottomRect.top + (bottomRect.height()) / 2f + Math.abs(bounds.top) / 2f - scaleValue(1.8f), paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        // The text starts 54 units in and ends 12 units before the right edge, so it is measured
        // exactly 66 units narrower than the cell and at most the cell's height. It is then
        // centred vertically: in a 60-unit cell, a 40-unit text lands at ty = 10.
        textView.measure(MeasureSpec.makeMeasureSpec(width - scaleValue(66), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        int tx = scaleValue(54);
        int ty = (int) ((height - textView.getMeasuredHeight()) / 2f);
        textView.layout(tx, ty, width - scaleValue(12), ty + textView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width follows the parent's spec, while height is fixed at 60 units whatever the text.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), scaleValue(60));
    }

    public void setItem(DiaryItem item) {
        this.item = item;
        textView.setText(item.getText());
    }
}

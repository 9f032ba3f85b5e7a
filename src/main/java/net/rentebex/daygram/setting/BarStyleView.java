/*
 * Draws a small bar glyph in the left padding of a text view, beside its text, with its shape
 * chosen by barStyle: 0 draws one tall bar, 1 draws two stacked bars, 2 draws two stacked bars
 * with the lower one in disabledColor, and any other value draws no bar. setEnabled switches both
 * the text and the bar between activeColor and disabledColor.
 */
package net.rentebex.daygram.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatTextView;

import net.rentebex.daygram.App;
import net.rentebex.daygram.util.ViewHelper;

public class BarStyleView extends AppCompatTextView {
    public final static int activeColor = Color.parseColor("#393939");
    public final static int versionColor = Color.parseColor("#8b8b89");
    /**
     * Built from the same base color as activeColor, passed through ViewHelper.applyAlpha with
     * 0.5f.
     */
    public final static int disabledColor = ViewHelper.applyAlpha(Color.parseColor("#393939"), 0.5f);
    
    private final Paint paint = new Paint();
    private int barStyle = 0;
    
    public BarStyleView(Context context) {
        super(context);
        setWillNotDraw(false);
        // The 12-unit left padding moves the text right, which leaves room for the 5-unit-wide bar
        // drawn at x = 0.
        setPadding(ViewHelper.scaleValue(12), 0, 0, 0);
        setTypeface(App.getSansTypeface());
        setTextColor(activeColor);
    }
    
    public int getBarStyle() {
      return barStyle;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int totalHeight = getHeight();
        
        // The color is reset on every draw because case 2 switches the paint to disabledColor
        // partway through.
        paint.setColor(isEnabled() ? activeColor : disabledColor);
        paint.setStyle(Paint.Style.FILL);
        
        // This centres a 13.5-unit-tall block in the view's height, then moves it 1 scaled unit
        // down.
        int top = (totalHeight - ViewHelper.scaleValue(13.5)) / 2 + ViewHelper.scaleValue(1);
        switch (barStyle) {
        case 0:
            // one full-height bar
            canvas.drawRect(0, top, ViewHelper.scaleValue(5), 
                    top + ViewHelper.scaleValue(13.5), paint);
            break;
        case 1:
            // two stacked bars
            canvas.drawRect(0, top, ViewHelper.scaleValue(5), 
                    top + ViewHelper.scaleValue(6), paint);
            // The lower bar starts 8 units below top, which leaves a 2-unit gap under the 6-unit
            // upper bar. It ends at 14, half a unit lower than the single bar in case 0.
            canvas.drawRect(0, top + ViewHelper.scaleValue(8), ViewHelper.scaleValue(5),
                    top + ViewHelper.scaleValue(14), paint);
            break;
        case 2:
            // two stacked bars, the lower one dimmed
            canvas.drawRect(0, top, ViewHelper.scaleValue(5), 
                    top + ViewHelper.scaleValue(6), paint);
            paint.setColor(disabledColor);
            canvas.drawRect(0, top + ViewHelper.scaleValue(8), ViewHelper.scaleValue(5),
                    top + ViewHelper.scaleValue(14), paint);
            break;
        }
        
    }

    /**
     * This does not call invalidate, so the new style appears only at the next draw.
     */
    public void setBarStyle(int style) {
        barStyle = style;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setTextColor(enabled ? activeColor : disabledColor );
        // Redraws so the bar's color follows the new enabled state, as the text color already
        // does.
        invalidate();
    }
}

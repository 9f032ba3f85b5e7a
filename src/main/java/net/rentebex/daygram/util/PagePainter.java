/*
 * Static helpers that paint a page background onto a Canvas with a Paint supplied by the caller,
 * leaving that Paint with changed color, style and stroke width. Lengths go through
 * ViewHelper.scaleValue, and the page fill uses ColorPalette.pageColor. The lined and blank styles
 * fill the whole area, draw the page as a rounded rectangle and outline it; the lined style adds
 * diagonal stripes behind the page. The ruled style shows stripes only in bands above and below a
 * cover, and the solid style is a plain fill that ignores pageRect, as the ruled style does.
 */
package net.rentebex.daygram.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class PagePainter {

    public static void drawLinedPage(Canvas canvas, Paint paint, float width, float height, RectF pageRect) {

        // Each stripe ends skew pixels left of where it starts, so the loop runs to width + skew
        // to reach the lower-right corner. For example, width 300 and height 100 give skew 115,
        // with stripes starting up to x 415.
        float skew = height * 1.15f;

        paint.setColor(Color.parseColor("#e9e7eb"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#343433"));
        paint.setStrokeWidth(ViewHelper.scaleValue(1.9));
        float spacing = ViewHelper.scaleValue(11.4);
        for (float x = ViewHelper.scaleValue(5.0); x < (width + skew); x += spacing) {
            canvas.drawLine(x, -ViewHelper.scaleValue(3.5), x - skew, height + ViewHelper.scaleValue(7.0), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorPalette.pageColor);
        canvas.drawRoundRect(pageRect, ViewHelper.scaleValue(1.6), ViewHelper.scaleValue(1.6), paint);

        // The outline uses the same corner radius as the fill, so it traces the filled page's
        // edge.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ViewHelper.scaleValue(1.7));
        paint.setColor(Color.parseColor("#272727"));
        canvas.drawRoundRect(pageRect, ViewHelper.scaleValue(1.6), ViewHelper.scaleValue(1.6), paint);
    }

    public static void drawBlankPage(Canvas canvas, Paint paint, float width, float height, RectF pageRect) {
        paint.setColor(Color.parseColor("#c9c7c4"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, width, height, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorPalette.pageColor);
        canvas.drawRoundRect(pageRect, ViewHelper.scaleValue(1.6), ViewHelper.scaleValue(1.6), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ViewHelper.scaleValue(1.7));
        paint.setColor(Color.parseColor("#272727"));
        canvas.drawRoundRect(pageRect, ViewHelper.scaleValue(1.6), ViewHelper.scaleValue(1.6), paint);
    }

    public static void drawSolidPage(Canvas canvas, Paint paint, float width, float height, RectF pageRect) {
        paint.setColor(ColorPalette.pageColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, width, height, paint);
    }

    public static void drawRuledPage(Canvas canvas, Paint paint, float width, float height, RectF pageRect, float top) {

        // Here skew is height minus 200 raw pixels, not scaled. With a height of 200 or less it is
        // zero or negative, giving vertical or right-leaning stripes.
        float skew = height - 200;

        paint.setColor(Color.parseColor("#c9c7c4"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#e9e7eb"));
        paint.setStrokeWidth(ViewHelper.scaleValue(2.9));
        float spacing = ViewHelper.scaleValue(10.12);
        for (float x = 0; x < (width + skew); x += spacing) {
            canvas.drawLine(x, -ViewHelper.scaleValue(3.5), x - skew, height + ViewHelper.scaleValue(7.0), paint);
        }

        // cover the middle, leaving the stripes visible only above and below

        RectF coverRect = new RectF(0.0f, top, width, height - top);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorPalette.pageColor);
        canvas.drawRect(coverRect, paint);
    }
}

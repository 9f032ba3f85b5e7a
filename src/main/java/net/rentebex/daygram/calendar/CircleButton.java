/*
 * Draws a fixed-size round button as an outlined ring around a filled disc, and handles touches
 * itself. A touch listener tracks the pressed state and redraws on each change. On release it
 * calls the listener stored by setOnClickListener. The pressed flag picks the fill color in
 * onDraw.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import static net.rentebex.daygram.util.ViewHelper.scaleValue;

public class CircleButton extends View {
    private static int strokeColor = Color.parseColor("#8b8b89");
    private static int fillColor = Color.parseColor("#bfbebb");
    private static int pressedColor = Color.parseColor("#8b8b89");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pressed = false;
    private OnClickListener clickListener = null;

    public CircleButton(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setWillNotDraw(false);

        // This listener returns true for down, up and cancel, so the view's own click handling
        // never sees those events; that is why the click is sent from clickListener here.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                    invalidate();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    pressed = false;
                    invalidate();
                    if (clickListener != null) {
                        clickListener.onClick(CircleButton.this);
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    pressed = false;
                    invalidate();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // stroke
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleValue(2));
        int width = getWidth();
        int height = getHeight();
        int radius = width / 2;
        final float cx = radius;
        final float cy = height / 2;
        canvas.drawCircle(cx, cy, radius - scaleValue(2), paint);

        paint.setStyle(Paint.Style.FILL);
        if (pressed) {
            paint.setColor(pressedColor);
        } else {
            paint.setColor(fillColor);
        }
        // The disc is centred at (radius, radius), which matches the ring's centre only because
        // onMeasure makes the view square. With a 38-unit side the disc's radius is 13.8 units
        // against the ring's 17, leaving a gap inside the stroke.
        canvas.drawCircle(radius, radius, radius - scaleValue(2) - scaleValue(3.2), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's specs are ignored: super runs first, and its result is then replaced by
        // this fixed square.
        final int size = scaleValue(38);
        setMeasuredDimension(size, size);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }
}

/*
 * Lays its children out in a row and, shortly after each layout pass, scrolls a separate
 * HorizontalScrollView so the first selected child sits scrollDelta pixels from the scroll view's
 * left edge. The scroll view and the delta come in through setters. The scroll view must be set
 * before a layout happens while a child is selected, because run dereferences it.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class AutoScrollLayout extends LinearLayout implements Runnable {
    private HorizontalScrollView scrollView;
    private int scrollDelta;
    private boolean scheduled = true;

    public AutoScrollLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scheduled == false) {
            return;
        }

        scheduled = true;
        // Posting with a 10 ms delay runs the scroll after this layout pass has placed the
        // children, so getLeft reads their settled positions.
        postDelayed(this, 10);
    }

    @Override
    public void run() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.isSelected()) {
                // Clamped to zero so the target is never left of the start. For example, a child
                // left of 300 with a delta of 100 scrolls to 200.
                int target = child.getLeft() - scrollDelta;
                target = Math.max(0, target);
                scrollView.smoothScrollTo(target, 0);
                break;
            }
        }
    }

    public void setScrollDelta(int scrollDelta) {
        this.scrollDelta = scrollDelta;
    }

    public void setScrollView(HorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }
}

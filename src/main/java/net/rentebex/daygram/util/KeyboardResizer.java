/*
 * Detects the soft keyboard from the visible window height and resizes the activity's content to
 * fit above it. attach registers a global-layout listener on the first child of the activity's
 * content frame. On each layout pass, adjustForKeyboard compares the visible frame height with the
 * previous one. It sets the child's layout height and tells the listener whether the keyboard is
 * shown or hidden.
 */
package net.rentebex.daygram.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizer {

    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int previousHeight;

    /**
     * Must run after setContentView, because it casts the content frame and reads its first child.
     */
    private KeyboardResizer(Activity activity, KeyboardListener listener) {
        FrameLayout content = (FrameLayout)(activity.findViewById(android.R.id.content));
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                adjustForKeyboard(listener);
            }
        });
        contentParams = (FrameLayout.LayoutParams)contentView.getLayoutParams();
    }

    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    public static void attach(Activity activity, KeyboardListener listener) {
        // The instance stays alive through the layout listener it registered, so no reference
        // needs to be kept.
        new KeyboardResizer(activity, listener);
    }

    private void adjustForKeyboard(KeyboardListener listener) {
        int currentHeight = visibleFrameHeight();

        if (currentHeight != previousHeight) {

            int fullHeight = contentView.getRootView().getHeight();
            int keyboardHeight = fullHeight - currentHeight;

            // A gap of more than a quarter of the root height counts as a keyboard. With a 2000 px
            // root and 1200 visible, the gap of 800 exceeds 500, so the content becomes 1200 tall;
            // with 1900 visible, the gap of 100 counts as hidden.
            if (keyboardHeight > (fullHeight / 4)) {
                // keyboard visible
                contentParams.height = fullHeight - keyboardHeight;
                if (listener != null) {
                    listener.onKeyboardShown();
                }
            } else {
                // keyboard hidden
                contentParams.height = fullHeight;
                if (listener != null) {
                    listener.onKeyboardHidden();
                }
            }

            contentView.requestLayout();
            // Remembering the height keeps the requestLayout above from repeating the same change
            // on the next layout pass.
            previousHeight = currentHeight;
        }
    }

    private int visibleFrameHeight() {
        Rect frame = new Rect();
        contentView.getWindowVisibleDisplayFrame(frame);
        return (frame.bottom - frame.top);
    }
}

/*
 * When the outgoing list's fade ends, keeps it at zero alpha, removes it 100 ms later through
 * RemoveViewTask, and posts the optional end action.
 */
package net.rentebex.daygram;

import android.view.View;
import android.view.animation.Animation;

import net.rentebex.daygram.util.AnimationAdapter;

class FadeOutListener extends AnimationAdapter {

    final DiaryPane pane;
    final View view;
    final Runnable onEnd;

    FadeOutListener(DiaryPane diaryPane, View view, Runnable onEnd) {
        this.pane = diaryPane;
        this.view = view;
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Keeps the view invisible after the animation stops, until it is removed.
        com.nineoldandroids.view.ViewHelper.setAlpha(view, 0);
        pane.postDelayed(new RemoveViewTask(this), 100L);

        if (onEnd != null) {
            pane.post(onEnd);
        }
    }
}

/*
 * Removes the faded-out view from the pane held by the given listener.
 */
package net.rentebex.daygram;

class RemoveViewTask implements Runnable {

    final FadeOutListener listener;

    RemoveViewTask(FadeOutListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.pane.removeView(listener.view);
    }
}

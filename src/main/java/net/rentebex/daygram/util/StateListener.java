/*
 * Callbacks for a reset, an on/off toggle with its new state, and a confirmation.
 */
package net.rentebex.daygram.util;

public interface StateListener {
    void onReset();
    void onToggled(boolean on);
    void onConfirmed();
}

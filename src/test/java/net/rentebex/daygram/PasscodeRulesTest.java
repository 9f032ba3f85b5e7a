/*
 * Robolectric tests of the lock rules, built on PasscodeTest's helpers. The lock is stored as
 * passcode.enabled and passcode.value in the "settings" preferences, and PasscodeActivity is
 * opened with a mode extra: 1 locks the app, 3 changes the code, as PasscodeTest's flows use them.
 * The tests check when App asks for a lock, the grace time after leaving the main screen, and how
 * the passcode view steps on wrong or mismatched codes.
 */
package net.rentebex.daygram;

import static net.rentebex.daygram.PasscodeTest.dotsAre;
import static net.rentebex.daygram.PasscodeTest.editor;
import static net.rentebex.daygram.PasscodeTest.idle;
import static net.rentebex.daygram.PasscodeTest.lockScreen;
import static net.rentebex.daygram.PasscodeTest.prefs;
import static net.rentebex.daygram.PasscodeTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** App's lock rules, BaseActivity's grace time and PasscodeView's mode/step branches. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"net.rentebex.daygram.App", "net.rentebex.daygram.BaseActivity"})
public class PasscodeRulesTest {
    private static void store(boolean enabled, String value) {
        // commit writes at once, so App reads the new values in the next call.
        prefs().edit().putBoolean("passcode.enabled", enabled).putString("passcode.value", value).commit();
    }

    private static PasscodeActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasscodeActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
    }

    @Test
    public void lockNeedsFlagAndCodeAndNoSuspension() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The text "null" counts as no code, so the lock stays off even with the flag set.
        store(true, "null");
        assertFalse(app.isPasscodeLockEnabled() || app.shouldLockNow());
        store(false, "1234");
        assertFalse(app.isPasscodeLockEnabled() || app.shouldLockNow());
        store(true, "1234");
        // A suspended app is not locked even though the lock is enabled.
        app.setSuspended(true);
        assertTrue(app.isPasscodeLockEnabled() && !app.shouldLockNow());
        app.setSuspended(false);
        assertTrue(app.shouldLockNow());
    }

    @Test
    public void startLocksAndReturnWithinGraceDoesNot() {
        store(true, "1234");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the main screen opens the lock screen in mode 1 straight away.
        lockScreen(main.get(), 1);
        main.pause();
        // 900 ms away is inside the grace time and 1100 ms is past it, so the limit lies between
        // them.
        idle(900);
        main.resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause();
        idle(1100);
        main.resume();
        lockScreen(main.get(), 1);
        // The lock screen itself never stacks another lock screen; back on it closes the app.
        PasscodeActivity lock = open(1);
        assertNull(shadowOf(lock).getNextStartedActivity());
        lock.onBackPressed();
        // Back finishes the lock screen itself.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void passcodeViewSteps() {
        store(true, "1234");
        // mode 3: a wrong old code only clears the entry
        PasscodeActivity change = open(3);
        // A wrong old code keeps the change at step 1.
        type(change, "9999");
        assertEquals(1, change.getStep());
        assertEquals("", editor(change).getText().toString());
        // new codes that differ start the new code over
        type(change, "1234");
        type(change, "5555");
        type(change, "6666");
        assertEquals(2, change.getStep());
        assertEquals(change.getString(R.string.passcode_enter_new), change.messageView.getText().toString());
        assertEquals("1234", prefs().getString("passcode.value", null));

        // mode 1: keys typed while the failure shows are ignored, then cleared
        PasscodeActivity lock = open(1);
        type(lock, "0000");
        // The "1" typed while the red failure dots show is ignored.
        type(lock, "1");
        assertTrue(dotsAre(lock, R.drawable.passcode_dot_red));
        // After 1300 ms the failure state ends, the entry is cleared and the dots turn off.
        idle(1300);
        assertEquals("", editor(lock).getText().toString());
        assertTrue(dotsAre(lock, R.drawable.passcode_dot_off));
    }
}

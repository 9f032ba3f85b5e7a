/*
 * Robolectric tests of turning the passcode on, locking, changing and turning it off, and of the
 * fingerprint row and unlock, plus helpers that PasscodeRulesTest also uses. row finds a settings
 * row's buttons by its label, lockScreen checks that an activity started PasscodeActivity in a
 * given mode and builds it from that intent, and type appends keys to the hidden editor that
 * PasscodeView reads. The first test runs in order, since each step needs the code the step before
 * stored. The second enables fingerprint hardware in the shadows and unlocks through a simulated
 * biometric prompt.
 */
package net.rentebex.daygram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.rentebex.daygram.calendar.PasscodeView;
import net.rentebex.daygram.setting.SettingActivity;
import net.rentebex.daygram.util.BiometricAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Passcode on/lock/change/off, the fingerprint row and unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"net.rentebex.daygram.App", "net.rentebex.daygram.BaseActivity"}) // their clock reads follow idleFor
public class PasscodeTest {
    static SharedPreferences prefs() {
        // The passcode keys live in "settings", not in the "prefs" file used for the Dropbox
        // token.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static void idle(long millis) {
        // idleFor moves the looper clock forward and runs delayed tasks, such as the end of a
        // failure display.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The buttons on the settings row whose label reads text, left to right; null if no such row. */
    static List<ImageButton> row(Activity activity, int text) {
        View root = activity.getWindow().getDecorView();
        for (TextView label : TestViews.findAll(root, TextView.class)) {
            if (label.getText().toString().equals(activity.getString(text))) {
                // The label's vertical middle picks its row: buttons that share its parent and
                // whose span contains that point are on the same row.
                int y = label.getTop() + label.getHeight() / 2;
                List<ImageButton> found = new ArrayList<>();
                for (ImageButton b : TestViews.findAll(root, ImageButton.class)) {
                    if (b.getParent() == label.getParent() && b.getTop() <= y && y <= b.getBottom()) {
                        found.add(b);
                    }
                }
                // Sorting by left edge makes the indexes match the order on screen.
                found.sort(Comparator.comparingInt(View::getLeft));
                return found;
            }
        }
        return null;
    }

    /** Opens the PasscodeActivity, of this mode, that activity started. */
    static PasscodeActivity lockScreen(Activity activity, int mode) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Class name and mode are joined so one assert checks both and shows both on failure; a
        // missing mode reads as 0.
        assertEquals(PasscodeActivity.class.getName() + mode, next.getComponent().getClassName() + next.getIntExtra("mode", 0));
        // Building from the same intent passes the mode extra on to the activity.
        return Robolectric.buildActivity(PasscodeActivity.class, next).setup().get();
    }

    static EditText editor(PasscodeActivity activity) {
        return TestViews.find(activity.getWindow().getDecorView(), PasscodeView.class).getHiddenEditor();
    }

    static boolean dotsAre(PasscodeActivity activity, int drawable) {
        for (ImageView dot : TestViews.findAll(activity.getWindow().getDecorView(), ImageView.class)) {
            // Returns false at the first image with another resource, and true if the window has
            // no images.
            if (shadowOf(dot.getDrawable()).getCreatedFromResId() != drawable) return false;
        }
        return true;
    }

    static void type(PasscodeActivity activity, String keys) {
        // Appending acts as typing, so the view reacts to each change of the text.
        editor(activity).append(keys);
    }

    @Test
    public void passcodeOnLocksChangesAndTurnsOff() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(0);
        // Index 2 is the on button, from the order change, off, on.
        row(settings, R.string.setting_title_passcode).get(2).performClick(); // change, off, on
        PasscodeActivity set = lockScreen(settings, 2);
        type(set, "1234");
        // The second code differs from the first, so the view asks for a new code again and
        // nothing is saved.
        type(set, "5678");
        assertEquals(set.getString(R.string.passcode_enter_new), set.messageView.getText().toString());
        assertFalse(prefs().getBoolean("passcode.enabled", false));
        // Only digits are kept, so "1a2" enters "12"; "34" then completes 1234, and the next 1234
        // confirms it.
        type(set, "1a2");
        assertEquals("12", editor(set).getText().toString());
        type(set, "34");
        type(set, "1234");
        assertTrue(set.isFinishing());
        assertTrue(prefs().getBoolean("passcode.enabled", false) && prefs().getString("passcode.value", "").equals("1234"));

        // The app is opened a while later: the lock screen comes before the diary.
        idle(5000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();
        PasscodeActivity lock = lockScreen(main.get(), 1);
        // A wrong code shows the failure message with an animation and red dots; 1300 ms later the
        // message is hidden again.
        type(lock, "1111");
        assertEquals(View.VISIBLE, lock.messageView.getVisibility());
        assertEquals(lock.getString(R.string.passcode_failed), lock.messageView.getText().toString());
        assertNotNull(lock.messageView.getAnimation());
        assertTrue(dotsAre(lock, R.drawable.passcode_dot_red));
        idle(1300);
        assertEquals(View.INVISIBLE, lock.messageView.getVisibility());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        // The main screen resumes without a second lock screen once the right code was typed.
        main.resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // change: old code, then the new one twice
        row(settings, R.string.setting_title_passcode).get(0).performClick();
        PasscodeActivity change = lockScreen(settings, 3);
        type(change, "1234");
        assertEquals(View.VISIBLE, change.messageView.getVisibility());
        assertEquals(change.getString(R.string.passcode_enter_new), change.messageView.getText().toString());
        type(change, "4321");
        assertEquals(View.VISIBLE, change.messageView.getVisibility());
        assertEquals(change.getString(R.string.passcode_reenter), change.messageView.getText().toString());
        type(change, "4321");
        assertTrue(change.isFinishing());
        assertEquals("4321", prefs().getString("passcode.value", null));

        // off: only the right code turns the lock off
        row(settings, R.string.setting_title_passcode).get(1).performClick();
        PasscodeActivity off = lockScreen(settings, 4);
        // 1234 is no longer the code after the change, so the lock stays on; the wait lets the
        // failure end, since keys typed during it are ignored.
        type(off, "1234");
        assertTrue(prefs().getBoolean("passcode.enabled", false));
        idle(1300);
        type(off, "4321");
        assertTrue(off.isFinishing());
        assertFalse(((App) RuntimeEnvironment.getApplication()).isPasscodeLockEnabled());
    }

    @Test
    public void fingerprintRowAndUnlock() {
        SettingActivity plain = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(0);
        assertNull(row(plain, R.string.setting_title_fingerprint)); // no hardware, no row

        Context app = RuntimeEnvironment.getApplication();
        // The feature flag, detected hardware and one enrolled fingerprint together make the row
        // appear.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);

        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        idle(0);
        List<ImageButton> fingerprint = row(settings.get(), R.string.setting_title_fingerprint); // off, on
        assertEquals(2, fingerprint.size());
        // The on button stays disabled while no passcode is set.
        assertFalse(fingerprint.get(1).isEnabled());

        prefs().edit().putBoolean("passcode.enabled", true).putString("passcode.value", "2468").commit();
        // Pausing and resuming makes the screen read the new passcode state and enable the button.
        settings.pause().resume();
        assertTrue(fingerprint.get(1).isEnabled());
        fingerprint.get(1).performClick();
        assertTrue(prefs().getBoolean("fingerprint.enabled", false));

        settings.pause();
        // Five seconds away is past the grace time, so the main screen starts the lock screen.
        idle(5000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();
        PasscodeActivity lock = lockScreen(main.get(), 1);
        // With fingerprint on, the lock screen opens a biometric prompt itself, and a success
        // finishes it without typing.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(0);
        assertTrue(lock.isFinishing());
        main.resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // A prompt closed by back press ends the wait of whoever asked for it.
        boolean[] cancelled = {false};
        BiometricAuth.authenticate(main.get(), new BiometricAuth.AuthCallback() {
            @Override public void onAuthenticated() {}
            @Override public void onCancelled(int reason) { cancelled[0] = true; }
        });
        // A user-cancel error must reach onCancelled.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle(0);
        assertTrue(cancelled[0]);
    }
}

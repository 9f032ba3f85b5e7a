/*
 * Runs the passcode screen in the mode passed as the "mode" extra, defaulting to unlocking.
 * onCreate sets the starting step, lays out a PasscodeView above a message line, and hands the
 * view this activity. Through it the view reads the mode and reads and advances the step. Typing
 * goes to the view's hidden editor, so each resume and each tap on the screen refocuses that
 * editor and asks for the soft keyboard. In unlock mode a fingerprint can also end the screen, and
 * Back leaves the app.
 */
package net.rentebex.daygram;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import net.rentebex.daygram.calendar.PasscodeView;
import net.rentebex.daygram.util.BiometricAuth;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.ViewHelper;

/**
 * Mode 1 unlocks the diary, 2 sets a new passcode, 3 changes it, 4 turns it off. PasscodeView
 * drives the steps: 1 the stored code, 2 a new code, 3 the new code again, 5 a failure shown.
 */
public class PasscodeActivity extends BaseActivity {
    public MessageView messageView;
    private PasscodeView passcodeView;
    /**
     * Read once from the intent; it is 1 when the extra is absent.
     */
    private int mode;
    private int step;

    /**
     * The line under the dots; it shakes while a failure is shown.
     */
    public static class MessageView extends AppCompatTextView {
        public MessageView(Context context) {
            super(context);
        }

        public void startShake() {
            // Moves right by 10 scaled pixels; the cycle interpolator swings it there and back
            // four times within the 600 ms, making a shake rather than a slide.
            TranslateAnimation shake = new TranslateAnimation(0, ViewHelper.scaleValue(10), 0, 0);
            shake.setDuration(600);
            shake.setInterpolator(new CycleInterpolator(4));
            startAnimation(shake);
        }

        public void stopShake() {
            clearAnimation();
        }
    }

    public int getMode() {
        return mode;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra("mode", 1);
        // Setting a new passcode has no stored code to check, so mode 2 starts at step 2. Every
        // other mode first asks for the stored code.
        step = mode == 2 ? 2 : 1;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, ViewHelper.scaleValue(120), 0, 0);
        layout.setBackgroundColor(ColorPalette.backgroundColor);

        passcodeView = new PasscodeView(this);
        passcodeView.setActivity(this);
        layout.addView(passcodeView);

        messageView = new MessageView(this);
        messageView.setTypeface(App.getSansTypeface());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        messageView.setTextColor(Color.parseColor("#393939"));
        messageView.setPadding(0, ViewHelper.scaleValue(30), 0, 0);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Modes 2 and 3 show their prompts here; mode 3 starts empty, its first step has none.
        if (mode == 2) {
            messageView.setText(R.string.passcode_enter_new);
        } else if (mode != 3) {
            // INVISIBLE rather than GONE keeps the line's height reserved in the layout.
            messageView.setVisibility(View.INVISIBLE);
        }
        layout.addView(messageView);

        // A tap anywhere brings the keyboard back for the hidden editor.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
            }
        });
        setContentView(layout);

        // The fingerprint is offered only for unlocking, only when its setting is on, and only
        // where BiometricAuth reports it usable.
        if (mode == 1 && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("fingerprint.enabled", false)
                && BiometricAuth.canUseFingerprint(this)) {
            BiometricAuth.authenticate(this, new BiometricAuth.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    // Marks the app suspended, as leaving a screen does, then closes the lock
                    // screen without a passcode being typed.
                    App.getInstance().setSuspended(true);
                    finish();
                }

                @Override
                public void onCancelled(int reason) {
                }
            });
        }
    }

    private void showKeyboard() {
        // Focus must be on the hidden editor first, because showSoftInput expects the view it is
        // given to be focused.
        passcodeView.getHiddenEditor().requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(passcodeView.getHiddenEditor(), InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the keyboard back each time the screen returns to the front.
        showKeyboard();
    }

    /**
     * Leaving the lock screen closes the app rather than revealing the diary behind it.
     */
    @Override
    public void onBackPressed() {
        if (mode == 1) {
            // finishAffinity closes this screen together with the screens below it in the task.
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}

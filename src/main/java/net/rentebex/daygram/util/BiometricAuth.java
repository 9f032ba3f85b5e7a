/*
 * Asks the user to unlock the diary with biometrics and reports the outcome through AuthCallback.
 * From API 28 it uses the system BiometricPrompt with a cancel button. On older releases it shows
 * a bottom-aligned dialog built from the fingerprint layout while FingerprintManagerCompat listens
 * for a finger. canUseFingerprint is a separate check a caller can make first. In both paths every
 * cancellation is reported with reason 0.
 */
package net.rentebex.daygram.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import net.rentebex.daygram.R;

public class BiometricAuth {

    public static void authenticate(Activity activity, AuthCallback callback) {
        // BiometricPrompt and Activity.getMainExecutor both arrived in API 28; passing the main
        // executor delivers the button and authentication callbacks on the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            BiometricPrompt bp = new BiometricPrompt.Builder(activity).setTitle("Unlock")
                    .setNegativeButton(activity.getString(R.string.button_cancel), activity.getMainExecutor(), (d, c) -> {
                        callback.onCancelled(0);
                    }).build();
            bp.authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                // Failures and help messages only reach super. An error, such as a back press or
                // a lockout, ends the prompt and is told to the callback as a cancellation.
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    callback.onCancelled(0);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    super.onAuthenticationHelp(helpCode, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    callback.onAuthenticated();
                }
            });
        } else {
            // The dialog only displays the fingerprint layout; the actual sensing is done by the
            // FingerprintManagerCompat call below.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Unlock your diary");
            builder.setView(R.layout.fingerprint);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, (d, c) -> {
                callback.onCancelled(0);
            });
            // show() returns the dialog. It is kept final so the fingerprint callbacks can close
            // it.
            final AlertDialog dialog = builder.show();
            Window win = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = win.getAttributes();
            // Gravity.BOTTOM places the dialog at the bottom edge of the screen instead of
            // centred.
            layoutParams.gravity = Gravity.BOTTOM;
            win.setAttributes(layoutParams);

            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(activity);
            // No crypto object and flags 0, so this only verifies the finger and unlocks no key.
            fingerprintManager.authenticate(null, 0, new androidx.core.os.CancellationSignal(), new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    super.onAuthenticationError(errMsgId, errString);
                    dialog.dismiss();
                    callback.onCancelled(0);
                }

                @Override
                public void onAuthenticationHelp(int errMsgId, CharSequence errString) {
                    super.onAuthenticationHelp(errMsgId, errString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // In each closing override, the dialog is dismissed before the callback runs.
                    dialog.dismiss();
                    callback.onAuthenticated();
                }

                // Unlike the BiometricPrompt path, a single unrecognized finger ends this attempt:
                // the dialog closes and a cancellation is reported.
                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    dialog.dismiss();
                    callback.onCancelled(0);
                }
            }, null);
        }
    }

    /**
     * Returns true only on API 23 or later, with fingerprint hardware present and at least one
     * fingerprint enrolled; the first check that fails returns false.
     */
    public static boolean canUseFingerprint(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManagerCompat fingerPrintManagerCompat = FingerprintManagerCompat.from(context);

        if (!fingerPrintManagerCompat.isHardwareDetected()) {
            return false;
        }

        if (!fingerPrintManagerCompat.hasEnrolledFingerprints()) {
            return false;
        }
        return true;
    }

    public interface AuthCallback {
        void onAuthenticated();
        void onCancelled(int reason);
    }
}

package net.rentebex.daygram;

import android.content.Intent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Every screen applies the fullscreen setting and the passcode lock. Leaving a screen suspends
 * the lock; a screen resumed within GRACE_MILLIS of that (another screen of the app) keeps it
 * suspended, a later one (the user coming back) lifts it and locks.
 */
public class BaseActivity extends AppCompatActivity {
    public static long suspendTime = 0L;
    private static final long GRACE_MILLIS = 1000L;

    public void applyFullscreen() {
        boolean fullscreen = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("fullscreen.enabled", true);
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullscreen();
        App app = App.getInstance();
        if (System.currentTimeMillis() - suspendTime > GRACE_MILLIS) {
            app.setSuspended(false);
        }
        if (!(this instanceof PasscodeActivity) && app.shouldLockNow()) {
            Intent intent = new Intent(this, PasscodeActivity.class);
            intent.putExtra("mode", 1);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        App.getInstance().setSuspended(true);
        super.onPause();
    }
}

/*
 * Application subclass that, on start, loads the app's fonts from assets, records itself as a
 * static instance and fills in default settings. The static getters hand out the loaded typefaces
 * through that instance, so they work only after onCreate has run. Settings live in the private
 * "settings" preferences file, which the passcode checks read; while suspended, shouldLockNow
 * reports no lock, and suspending records the time in BaseActivity.suspendTime.
 */
package net.rentebex.daygram;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Map;

import net.rentebex.daygram.util.ViewHelper;

public class App extends androidx.multidex.MultiDexApplication {
    private static App instance;
    private Typeface sansTypeface;
    private Typeface avenirTypeface;
    private Typeface georgiaTypeface;
    private Typeface georgiaBoldTypeface;
    private Typeface robotoThinTypeface;
    private Typeface robotoBoldTypeface;
    private Bitmap wallpaper;
    private boolean suspended = false;

    /**
     * Default for the reminder.text setting; onCreate replaces it from a string resource before
     * initSettings stores it.
     */
    private String reminderText = "";

    /**
     * Null until onCreate runs; the typeface getters dereference it and would throw a
     * NullPointerException before then.
     */
    public static App getInstance() {
        return instance;
    }

    public static Typeface getSansTypeface() {
        return instance.sansTypeface;
    }

    public static Typeface getAvenirTypeface() {
        return instance.avenirTypeface;
    }

    public static Typeface getGeorgiaTypeface() {
        return instance.georgiaTypeface;
    }

    public static Typeface getGeorgiaBoldTypeface() {
        return instance.georgiaBoldTypeface;
    }

    public static Typeface getRobotoBoldTypeface() {
        return instance.robotoBoldTypeface;
    }

    public static Typeface getRobotoThinTypeface() {
        return instance.robotoThinTypeface;
    }

    /**
     * Writes a default only for keys the file does not yet hold, so values already stored are
     * kept; all writes go through one editor and are committed together at the end.
     */
    private void initSettings() {
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Map<String, ?> keys = preferences.getAll();

        if (!keys.containsKey("font.size")) {
            editor.putInt("font.size", 3);
        }
        if (!keys.containsKey("border.style")) {
            editor.putString("border.style", "a");
        }
        if (!keys.containsKey("timeline.preview")) {
            editor.putInt("timeline.preview", 2);
        }
        if (!keys.containsKey("list.style")) {
            editor.putInt("list.style", 1);
        }
        if (!keys.containsKey("list.truncate.enabled")) {
            editor.putBoolean("list.truncate.enabled", true);
        }
        if (!keys.containsKey("passcode.value")) {
            // The text "null", not a Java null, marks that no passcode is set; both lock checks
            // compare against this same text.
            editor.putString("passcode.value", "null");
        }
        if (!keys.containsKey("passcode.enabled")) {
            editor.putBoolean("passcode.enabled", false);
        }
        if (!keys.containsKey("fingerprint.enabled")) {
            editor.putBoolean("fingerprint.enabled", false);
        }
        if (!keys.containsKey("system.font.enabled")) {
            editor.putBoolean("system.font.enabled", false);
        }
        // migrate the old numeric theme index to a theme name
        if (keys.containsKey("theme.index")) {
            String theme;
            // Worked example: a stored index of 3 becomes "flower", while 0 or any value outside 1
            // to 15, such as 20, becomes "default". The old key is removed in the same commit, so
            // the migration runs only once.
            switch (preferences.getInt("theme.index", 0)) {
                case 1:
                    theme = "night";
                    break;
                case 2:
                    theme = "forest";
                    break;
                case 3:
                    theme = "flower";
                    break;
                case 4:
                    theme = "morning";
                    break;
                case 5:
                    theme = "leaf";
                    break;
                case 6:
                    theme = "coffee";
                    break;
                case 7:
                    theme = "sea";
                    break;
                case 8:
                    theme = "lake";
                    break;
                case 9:
                    theme = "paris";
                    break;
                case 10:
                    theme = "raindrops";
                    break;
                case 11:
                    theme = "sky";
                    break;
                case 12:
                    theme = "hill";
                    break;
                case 13:
                    theme = "farm";
                    break;
                case 14:
                    theme = "fireworks";
                    break;
                case 15:
                    theme = "fruits";
                    break;
                case 0:
                default:
                    theme = "default";
                    break;
            }
            editor.putString("theme.name", theme);
            editor.remove("theme.index");
        } else if (!keys.containsKey("theme.name")) {
            editor.putString("theme.name", "default");
        }
        if (!keys.containsKey("reminder.enabled")) {
            editor.putBoolean("reminder.enabled", false);
        }
        if (!keys.containsKey("reminder.hour")) {
            editor.putInt("reminder.hour", 9);
        }
        if (!keys.containsKey("reminder.minute")) {
            editor.putInt("reminder.minute", 0);
        }
        if (!keys.containsKey("reminder.ampm")) {
            editor.putString("reminder.ampm", "PM");
        }
        if (!keys.containsKey("reminder.text")) {
            editor.putString("reminder.text", reminderText);
        }
        if (!keys.containsKey("fullscreen.enabled")) {
            editor.putBoolean("fullscreen.enabled", true);
        }
        // commit writes synchronously, so the defaults are stored before onCreate returns and any
        // later read sees them.
        editor.commit();
    }

    public void setWallpaperBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
    }

    /**
     * Locking counts as enabled only when the flag is on and the stored passcode is not the "null"
     * marker; the flag on with value "null" gives false.
     */
    public boolean isPasscodeLockEnabled() {
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        boolean shouldLock = preferences.getBoolean("passcode.enabled", false);
        String passcode = preferences.getString("passcode.value", "null");
        return shouldLock && !passcode.equals("null");
    }

    /**
     * Same check as isPasscodeLockEnabled, except that it always answers false while the app is
     * marked suspended.
     */
    public boolean shouldLockNow() {
        if (suspended) {
            return false;
        }
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        boolean shouldLock = preferences.getBoolean("passcode.enabled", false);
        String passcode = preferences.getString("passcode.value", "null");
        return shouldLock && !passcode.equals("null");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sansTypeface = Typeface.createFromAsset(getAssets(), "fonts/Arvil_Sans.ttf");
        avenirTypeface = Typeface.createFromAsset(getAssets(), "fonts/Avenir-Roman.otf");
        georgiaTypeface = Typeface.createFromAsset(getAssets(), "fonts/Georgia.otf");
        georgiaBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Georgia-Bold.otf");
        robotoThinTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        robotoBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        ViewHelper.setScale(getResources().getDisplayMetrics().density);
        instance = this;
        // Must run before initSettings, which stores this text as the default reminder.text.
        reminderText = getResources().getString(R.string.setting_title_reminder_text);
        initSettings();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public Bitmap getWallpaperBitmap() {
        return wallpaper;
    }

    public static void logDebug(Object o) {
        // String.valueOf turns a null argument into the text "null" instead of throwing.
        Log.d("Daygram", String.valueOf(o));
    }

    /**
     * Only suspending records the time; clearing the flag leaves BaseActivity.suspendTime as it
     * was.
     */
    public void setSuspended(boolean value) {
        this.suspended = value;
        if (this.suspended) {
            BaseActivity.suspendTime = System.currentTimeMillis();
        }
    }
}

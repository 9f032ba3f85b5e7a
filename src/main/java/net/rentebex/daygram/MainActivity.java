package net.rentebex.daygram;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.rentebex.daygram.util.ThemeUtils;

/**
 * The launcher: the month's day list under the calendar header, on the theme's wallpaper.
 */
public class MainActivity extends BaseActivity {
    private DiaryPane pane;
    /**
     * The theme, and for "custom" its photo, that the wallpaper was made from.
     */
    private String wallpaperKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timelineTick = new Runnable() {
        @Override
        public void run() {
            pane.refreshTimeline();
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pane = new DiaryPane(this);
        setContentView(pane);
    }

    /**
     * Remakes the wallpaper when the stored theme changed since it was made.
     */
    private void loadWallpaper() {
        String theme = ThemeUtils.getThemeName(this);
        String key = theme + getSharedPreferences("settings", MODE_PRIVATE).getString("theme.custom.uri", "");
        if (key.equals(wallpaperKey)) {
            return;
        }
        wallpaperKey = key;
        Bitmap wallpaper = null;
        if (theme != null) {
            Bitmap bitmap = ThemeUtils.loadThemeBitmap(this, theme);
            if (bitmap != null) {
                wallpaper = ThemeUtils.cropToScreen(this, bitmap);
            }
        }
        App.getInstance().setWallpaperBitmap(wallpaper);
        pane.setThemeBitmap(wallpaper);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadWallpaper();
        // Entries, settings and the theme may have changed on another screen.
        pane.populateDays();
        handler.post(timelineTick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(timelineTick);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!pane.dismissCover()) {
            super.onBackPressed();
        }
    }
}

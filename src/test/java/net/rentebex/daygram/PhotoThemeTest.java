/*
 * Drives the settings screen through its theme picker to check the photo theme end to end under
 * Robolectric with native graphics, so pixels drawn can be counted. With nothing owned, the
 * promote screen opens, and its button neither finishes the screen nor changes the stored theme.
 * With the SKU owned, the promote screen finishes, and settings then opens either the system image
 * chooser or, once read permission is granted, the in-app picker fed by the Media provider below.
 * The picked photo passes through the crop screen back into settings, which stores the theme. A
 * paused main activity is then restarted and drawn to see the photo. The static Media.rows and
 * BillingHelper.OWNED_SKUS are shared between tests and must be reset, which the tests and the
 * @After method do.
 */
package net.rentebex.daygram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import me.iwf.photopicker.PhotoPickerActivity;
import net.rentebex.daygram.calendar.CalendarHeaderView;
import net.rentebex.daygram.calendar.TodayBannerView;
import net.rentebex.daygram.error.BillingHelper;
import net.rentebex.daygram.setting.PromoteThemeActivity;
import net.rentebex.daygram.setting.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Photo theme: unpaid, Unlock unlocks nothing; paid, a picked and cropped photo becomes the wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoThemeTest {
    /**
     * The Robolectric application context, used for strings, the files directory and the
     * "settings" preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The device's photo library, newest first. */
    public static class Media extends ContentProvider {
        /**
         * Fixes where each column sits in a row array; query looks every requested column up here,
         * so a column outside these three gives index -1 and the lookup throws.
         */
        static final List<String> COLUMNS = Arrays.asList("_data", "bucket_id", "bucket_display_name");
        /**
         * Static so the test can fill it before Robolectric creates the provider instance that
         * reads it; the photo test clears it first.
         */
        static final List<Object[]> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the selection, its arguments and the sort order, so rows come back exactly in
         * list order with only the requested columns.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                MatrixCursor.RowBuilder values = cursor.newRow();
                for (String column : columns) values.add(row[COLUMNS.indexOf(column)]);
            }
            return cursor;
        }
        /**
         * The remaining operations are stubs that change nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Clicks and lifecycle calls post their work to the main looper, which stays paused until this
     * runs everything queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the theme button of the settings screen, then "Photo..." in the theme picker. */
    private IntentForResult choosePhotoTheme(Activity settings) {
        // Clicks every button labelled with the default theme name, so it relies on that label
        // still being shown when called.
        for (Button button : TestViews.findAll(settings.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(app.getString(R.string.theme_name_default))) button.performClick();
        }
        idle();
        // The picker is taken to be the latest dialog, an AlertDialog with a list whose second
        // entry (index 1) is the photo theme.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Photo...", items.getAdapter().getItem(1));
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        idle();
        // Whichever screen the photo entry starts for a result (promote, system chooser or in-app
        // picker) is what the caller gets.
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    /** Starts the activity asked for with startActivityForResult, as the system would. */
    private static Activity open(IntentForResult started, int requestCode) throws Exception {
        // Request codes seen in these tests are 20202 for the promote screen, 233 for the in-app
        // picker and 203 for the crop screen.
        assertEquals(requestCode, started.requestCode);
        // The class is resolved from the intent's component name and started with that same
        // intent, then setup runs it through create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        idle();
        return activity;
    }

    /** How many pixels of the view as drawn pass the test. */
    private static int count(View view, IntPredicate test) {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Visits every pixel once; for a 1080 by 1920 window the count runs up to 2,073,600.
            for (int y = 0; y < bitmap.getHeight(); y++) n += test.test(bitmap.getPixel(x, y)) ? 1 : 0;
        }
        return n;
    }

    private static boolean green(int c) {
        // Manhattan distance in RGB from (40, 160, 60), the colour of the third photo, must be
        // below 40: that photo's own pixels score 0, while (60, 140, 60) scores exactly 40 and is
        // not counted.
        return Math.abs(Color.red(c) - 40) + Math.abs(Color.green(c) - 160) + Math.abs(Color.blue(c) - 60) < 40;
    }

    /**
     * Owned SKUs are static, so leaving the paid state in place would make other tests see the
     * theme as bought.
     */
    @After
    public void unpaid() {
        BillingHelper.OWNED_SKUS.clear();
    }

    @Test
    public void unpaidUnlockUnlocksNothing() throws Exception {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        // With nothing owned, the photo entry starts the promote screen instead of any picker.
        PromoteThemeActivity promote = (PromoteThemeActivity) open(choosePhotoTheme(controller.get()), 20202);
        // The first Button found in the promote screen is taken to be Unlock.
        Button unlock = TestViews.find(promote.getWindow().getDecorView(), Button.class);
        unlock.performClick();
        idle();
        assertTrue(unlock.isEnabled());
        assertFalse(promote.isFinishing());
        // After a pause and resume of settings, the photo entry must still lead to the promote
        // screen, so nothing was unlocked.
        controller.pause().resume();
        assertEquals(PromoteThemeActivity.class.getName(), choosePhotoTheme(controller.get()).intent.getComponent().getClassName());
        // The stored theme name is either absent or "default"; both read back as "default".
        assertEquals("default", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("theme.name", "default"));
    }

    @Test
    public void paidPhotoBecomesTheWallpaper() throws Exception {
        // Red, blue and green solid colours; only the green one, the single Screenshots photo,
        // passes green().
        int[] colors = {Color.rgb(200, 40, 40), Color.rgb(40, 40, 200), Color.rgb(40, 160, 60)};
        // Two photos share the Camera bucket and one is in Screenshots; bucket ids are the names'
        // hash codes, so equal names give equal ids.
        String[] buckets = {"Camera", "Camera", "Screenshots"};
        Media.rows.clear();
        for (int i = 0; i < 3; i++) {
            // Each photo is a 300 by 300 single-colour PNG in the app's files directory, and its
            // path fills the _data column.
            Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            File file = new File(app.getFilesDir(), "photo" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Media.rows.add(new Object[]{file.getPath(), buckets[i].hashCode(), buckets[i]});
        }
        // "media" is the MediaStore authority, so the app's photo queries reach this provider.
        Robolectric.buildContentProvider(Media.class).create("media");

        // Main is created now and left stopped, so at the end it is restarted after the theme
        // changed instead of being created fresh.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // Bought elsewhere: Unlock is answered "already owned" (7); without the permission the system picker opens.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        IntentForResult started = choosePhotoTheme(settings);
        Activity promote = open(started, 20202);
        // Owned only after the promote screen opened, so it is the Unlock tap itself that finds
        // the purchase.
        BillingHelper.OWNED_SKUS.add("theme.custom.photo");
        TestViews.find(promote.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(promote.isFinishing());
        // Hands the promote screen's result code back to settings under the intent it was started
        // with, with no data.
        shadowOf(settings).receiveResult(started.intent, shadowOf(promote).getResultCode(), null);
        Intent system = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", system.getAction() + " " + system.getType());

        // Paid and allowed to read the library: the photo entry opens the in-app picker at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Settings is paused and resumed before the photo entry is chosen again, now with read
        // permission granted.
        controller.pause().resume();
        started = choosePhotoTheme(settings);
        PhotoPickerActivity picker = (PhotoPickerActivity) open(started, 233);
        // All three photos appear while the "All photos" folder is chosen.
        assertEquals(3, picker.photoGrid.getChildCount());
        picker.folderButton.performClick();
        idle();
        List<String> rows = new ArrayList<>();
        for (TextView text : TestViews.findAll(picker.folderList, TextView.class)) rows.add(text.getText().toString());
        // Each folder row yields its name and its count: "All photos" with every photo, then one
        // row per bucket in row order.
        assertEquals(Arrays.asList("All photos", "3 photos", "Camera", "2 photos", "Screenshots", "1 photos"), rows);
        // Position 2 is Screenshots, after "All photos" at 0 and Camera at 1.
        picker.folderList.performItemClick(picker.folderList.getChildAt(2), 2, 2);
        idle();
        assertEquals("Screenshots", picker.folderButton.getText().toString());
        assertEquals(1, picker.photoGrid.getChildCount());
        View cell = picker.photoGrid.getChildAt(0);
        // Tapping the image opens a preview with one page, since the Screenshots folder holds one
        // photo.
        cell.findViewById(me.iwf.photopicker.R.id.iv_photo).performClick();
        idle();
        assertEquals(View.VISIBLE, picker.previewPager.getVisibility());
        assertEquals(1, picker.previewPager.getAdapter().getCount());
        // Back leaves the preview so the same grid cell can then be selected.
        picker.onBackPressed();
        cell.findViewById(me.iwf.photopicker.R.id.v_selected).performClick();
        idle();
        // The selection mark is read from the grid's current first child, not the cell kept from
        // before.
        assertTrue(picker.photoGrid.getChildAt(0).findViewById(me.iwf.photopicker.R.id.v_selected).isSelected());
        picker.doneButton.performClick();

        // The photo goes to the crop screen, which hands back the cropped file.
        controller.pause();
        // Settings stays paused while both results are delivered, then resumes, the order in which
        // the system delivers results before onResume.
        shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        started = shadowOf(settings).getNextStartedActivityForResult();
        // The picked photo is sent to the crop screen, whose result code and intent go back to
        // settings as well.
        Activity crop = open(started, 203);
        shadowOf(settings).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        controller.resume();
        idle();
        SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("custom", prefs.getString("theme.name", null));
        // The cropped photo is stored as a file: URI.
        assertTrue(prefs.getString("theme.custom.uri", "").startsWith("file:"));

        // Darken photo: the right button of its row.
        View label = null;
        // Keeps the last TextView showing the dark-theme title; a missing label would make the
        // visibility check below throw.
        for (TextView text : TestViews.findAll(settings.getWindow().getDecorView(), TextView.class)) {
            if (text.getText().toString().equals(app.getString(R.string.setting_title_theme_dark))) label = text;
        }
        assertEquals(View.VISIBLE, label.getVisibility());
        ImageButton on = null;
        // Among image buttons sharing the label's parent, keeps those whose vertical span overlaps
        // the label's and picks the one furthest right; with buttons at left 600 and 800 in that
        // row, the one at 800 wins.
        for (ImageButton button : TestViews.findAll((View) label.getParent(), ImageButton.class)) {
            if (button.getTop() < label.getBottom() && button.getBottom() > label.getTop()
                    && (on == null || button.getLeft() > on.getLeft())) on = button;
        }
        on.performClick();
        assertTrue(prefs.getBoolean("theme.dark.photo", false));
        // Settings is destroyed before Main returns to the foreground.
        controller.pause().stop().destroy();

        MainActivity main = mainController.restart().start().resume().get();
        idle();
        View decor = main.getWindow().getDecorView();
        // The green photo must cover more than half of Main's window; the red and blue photos
        // never pass green().
        assertTrue("no photo", count(decor, PhotoThemeTest::green) > decor.getWidth() * decor.getHeight() / 2);
        // At least one banner pixel needs red above 200, which the green photo's red of 40 can't
        // supply.
        assertTrue("dark text", count(TestViews.find(decor, TodayBannerView.class), c -> Color.red(c) > 200) > 0);
        TestViews.find(decor, CalendarHeaderView.class).getAddButton().performClick();
        idle();
        // The add button's started intent is run as ContentActivity, whose entry view must show
        // some of the photo too.
        Activity editor = Robolectric.buildActivity(ContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertTrue("no photo", count(TestViews.find(editor.getWindow().getDecorView(), EntryView.class), PhotoThemeTest::green) > 0);
    }
}

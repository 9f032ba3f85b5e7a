/*
 * Robolectric tests that drive the settings screen the way a user would: openSettings clicks the
 * gear icon in MainActivity's calendar header and builds SettingActivity from the intent
 * Robolectric recorded. The tests then click image buttons found by position on a labelled row, or
 * text buttons found by label, and answer list dialogs with pick. Each effect is checked where it
 * lands: the SharedPreferences file named settings, the cells, header and editor of the main
 * screen, the window's fullscreen flag, or the intent handed to a chooser. One MainActivity per
 * test is paused while settings are open, and closeSettings must follow each openSettings to
 * resume it.
 */
package net.rentebex.daygram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.rentebex.daygram.calendar.CalendarHeaderView;
import net.rentebex.daygram.calendar.CircleButton;
import net.rentebex.daygram.calendar.DayCellView;
import net.rentebex.daygram.calendar.DiaryHeaderView;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.setting.BarStyleView;
import net.rentebex.daygram.setting.SettingActivity;
import net.rentebex.daygram.setting.SettingLayout;
import net.rentebex.daygram.setting.SettingsView;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.ViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the gear in the calendar header. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Built by the first openSettings of a test and reused after that; JUnit makes a new instance
     * for each test method, so every test starts with a fresh MainActivity.
     */
    private ActivityController<MainActivity> main;
    /**
     * Replaced on every openSettings; content(), row() and button() search only this activity's
     * window.
     */
    private SettingActivity settings;

    @Test
    public void gearOpensEveryRowAndBackCloses() {
        openSettings();
        List<BarStyleView> labels = TestViews.findAll(content(), BarStyleView.class);
        // isShown is false when the view or any ancestor is not visible, so only labels a user
        // could see are counted.
        labels.removeIf(label -> !label.isShown());
        labels.sort((a, b) -> a.getTop() - b.getTop());
        assertEquals("[Version, Theme, Font size, Use system font, Full screen, Timeline preview, Border style, "
                + "Passcode, Reminder, Backup, Export]", labels.stream().map(BarStyleView::getText).toList().toString());
        String[] rows = {"Font size", "Use system font", "Full screen", "Timeline preview", "Border style", "Passcode"};
        // Parallel to rows: the number of ImageButtons expected on that row's line, one per
        // choice, e.g. five for Font size.
        int[] sizes = {5, 2, 2, 2, 4, 3};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], sizes[i], row(rows[i], ImageButton.class).size());
        }
        assertEquals(1, row("Export", CircleButton.class).size());
        for (String text : new String[]{"Default", "Send feedback", "Rate this app", "Like us on Facebook"}) {
            assertTrue(text, button(text).isShown());
        }
        closeSettings();
    }

    @Test
    public void fontSizeSystemFontPreviewAndBorderAreStoredAndUsed() {
        DiaryItem item = entry(AppUtils.getYear(), AppUtils.getMonth(), AppUtils.getDayOfMonth(), "One\nTwo");
        openSettings();
        // Buttons are ordered left to right, so get(4) is the fifth font size button, which the
        // assertion below shows is stored as 5.
        click(row("Font size", ImageButton.class).get(4));
        click(row("Use system font", ImageButton.class).get(1));
        click(row("Timeline preview", ImageButton.class).get(0));
        click(row("Border style", ImageButton.class).get(3));
        assertEquals(5, prefs().getInt("font.size", 0));
        assertTrue(prefs().getBoolean("system.font.enabled", false));
        assertEquals(1, prefs().getInt("timeline.preview", 0));
        assertEquals("e", prefs().getString("border.style", ""));
        closeSettings();

        // The first DayCellView in main's window holds today's entry; its text has two lines, but
        // preview setting 1 limits the cell to one.
        TextView cellText = TestViews.find(TestViews.find(decor(main.get()), DayCellView.class), TextView.class);
        assertEquals(1, cellText.getMaxLines());
        assertEquals(ColorPalette.getFontSizePx(5), cellText.getTextSize(), 0.1);
        assertEquals(Typeface.DEFAULT, cellText.getTypeface());
        EntryView page = openEditor(item);
        assertEquals(ColorPalette.getFontSizePx(5), page.getEditor().getTextSize(), 0.1);
        assertEquals(Typeface.DEFAULT, page.getEditor().getTypeface());
        // The page is drawn into a bitmap, so pixel (1,1) is the colour it really paints, not a
        // field value.
        assertEquals(ColorPalette.pageColor, draw(page).getPixel(1, 1));
    }

    @Test
    public void builtInThemeDrawsItsWallpaperAndDefaultGoesBack() {
        // commit() writes synchronously, so the value is stored before openSettings builds
        // MainActivity.
        prefs().edit().putInt("list.style", 2).commit();
        DiaryItem item = entry(AppUtils.getYear(), AppUtils.getMonth(), AppUtils.getDayOfMonth(), "Hi");
        // The wallpaper's own top-left pixel, decoded straight from the resource, is what the
        // themed pane and editor must paint at (1,1).
        int night = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.photo_bg_01_night).getPixel(0, 0);
        openSettings();
        // The Theme row's button is labelled with the current theme, so it reads Default here and
        // Night after the switch.
        click(button("Default"));
        pick("Night");
        assertEquals("night", prefs().getString("theme.name", ""));
        closeSettings();
        assertEquals(night, draw(TestViews.find(decor(main.get()), DiaryPane.class)).getPixel(1, 1));
        // In the night theme, the header text is white at 0.8 alpha; under Default, it is #1f1f1f
        // at 0.93.
        assertEquals(ViewHelper.applyAlphaInt(Color.WHITE, 0.8f), headerTextColor());
        assertEquals(night, draw(openEditor(item)).getPixel(1, 1));

        openSettings();
        click(button("Night"));
        pick("Default");
        closeSettings();
        assertEquals(ColorPalette.defaultBackground, draw(TestViews.find(decor(main.get()), DiaryPane.class)).getPixel(1, 1));
        assertEquals(ViewHelper.applyAlphaHex("#1f1f1f", 0.93f), headerTextColor());
        // Only inequality is asserted: under Default, the editor must no longer paint the night
        // wallpaper.
        assertNotEquals(night, draw(openEditor(item)).getPixel(1, 1));
    }

    @Test
    public void fullscreenSwitchesTheWindowAtOnceAndOnEveryScreen() {
        openSettings();
        // Fullscreen is on before any click, since this assertion runs first in a fresh test.
        assertTrue(fullscreen(settings));
        click(row("Full screen", ImageButton.class).get(0));
        assertFalse(prefs().getBoolean("fullscreen.enabled", true));
        assertFalse(fullscreen(settings));
        closeSettings();
        assertFalse(fullscreen(main.get()));
        // SearchActivity is built only after the change, so this shows a newly created screen also
        // honours the stored flag.
        assertFalse(fullscreen(Robolectric.buildActivity(SearchActivity.class).setup().get()));
        openSettings();
        click(row("Full screen", ImageButton.class).get(1));
        assertTrue(prefs().getBoolean("fullscreen.enabled", false));
        assertTrue(fullscreen(settings));
    }

    @Test
    public void exportSendsEveryEntryOldestFirstAndLongTextAsAFile() throws Exception {
        // Inserted out of date order, so the export text below proves the entries are sorted
        // oldest first.
        entry(2021, 3, 5, "Third");
        entry(2020, 12, 31, "First");
        entry(2021, 1, 2, "Second");
        openSettings();
        Intent mail = export("Send as email");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Each entry becomes its date as month, day, weekday and year, a blank line, the text and
        // a blank line.
        assertEquals("December 31 Thursday 2020\n\nFirst\n\nJanuary 2 Saturday 2021\n\nSecond\n\n"
                + "March 5 Friday 2021\n\nThird\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        Intent text = export("Share as text");
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        // Only the start is compared; the March entry follows.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "** December 31 Thursday 2020 **\n\nFirst\n\n** January 2 Saturday 2021 **\n\nSecond\n\n"));

        // 128 * 1024 = 131072 characters; with this entry, both exports carry a file in
        // EXTRA_STREAM instead of the text.
        entry(2021, 4, 1, "x".repeat(128 * 1024));
        for (String choice : new String[]{"Send as email", "Share as text"}) {
            Intent sent = export(choice);
            Uri file = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            String written = new String(Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8");
            // The April entry is the newest, so the file ending in its x's followed by the
            // separator shows it was written last and whole.
            assertTrue(choice, written.contains("First") && written.endsWith("x\n\n"));
            // String.valueOf turns a missing text extra into "null", so the check passes whether
            // the extra is absent or holds no entries.
            assertFalse(choice, String.valueOf(sent.getStringExtra(Intent.EXTRA_TEXT)).contains("First"));
        }
    }

    @Test
    public void feedbackRateAndLikeStartTheirIntents() {
        openSettings();
        click(button("Send feedback"));
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());

        click(button("Like us on Facebook"));
        assertEquals("https://www.social.example/diarypage", shadowOf(settings).getNextStartedActivity().getDataString());

        // Only resolvable intents start: first no store app, then one.
        String market = "market://details?id=" + settings.getPackageName();
        String web = "http://play.google.com/store/apps/details?id=" + settings.getPackageName();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves instead of recording it.
        shadowOf(settings.getApplication()).checkActivities(true);
        for (String uri : new String[]{web, market}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "app.viewer";
            info.activityInfo.name = "app.viewer.View";
            // Registrations add up: on the first pass only the web URL resolves, so it is started;
            // on the second, both resolve and the market URL is started.
            shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
            click(button("Rate this app"));
            assertEquals(uri, shadowOf(settings).getNextStartedActivity().getDataString());
        }
    }

    /**
     * Robolectric records startActivity without launching anything, so the settings activity is
     * built by hand from the recorded intent; pausing main mirrors it going to the background.
     */
    private void openSettings() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        idle();
        click(icon(TestViews.find(decor(main.get()), CalendarHeaderView.class), R.drawable.button_setting));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        idle();
    }

    private void closeSettings() {
        // The settings screen shows the same gear drawable, and clicking it must finish the
        // activity; resume then runs MainActivity's resume as returning from settings would.
        click(icon(TestViews.find(decor(settings), SettingLayout.class), R.drawable.button_setting));
        assertTrue(settings.isFinishing());
        main.resume();
        idle();
    }

    private EntryView openEditor(DiaryItem item) {
        // The item travels as the "item" extra; the EntryView of the new editor is returned for
        // size, typeface and pixel checks.
        Intent intent = new Intent(main.get(), ContentActivity.class).putExtra("item", item);
        ContentActivity editor = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        idle();
        return TestViews.find(decor(editor), EntryView.class);
    }

    private Intent export(String choice) {
        // The Export row has a single CircleButton; its dialog choice leads to a chooser whose
        // wrapped EXTRA_INTENT is returned.
        click(row("Export", CircleButton.class).get(0));
        pick(choice);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The views of the given class on the line of the row titled so, left to right. */
    private <T extends View> List<T> row(String title, Class<T> type) {
        // The label is matched by exact text, and get() throws NoSuchElementException if no label
        // matches.
        BarStyleView label = TestViews.findAll(content(), BarStyleView.class).stream()
                .filter(view -> view.getText().toString().equals(title)).findFirst().get();
        // A view belongs to the row when it spans the label's middle height: a label from 100 to
        // 140 gives 120, so a button from 110 to 150 is kept and one from 130 to 170 is dropped.
        int middle = (label.getTop() + label.getBottom()) / 2;
        List<T> found = TestViews.findAll(content(), type);
        found.removeIf(view -> !view.isShown() || view.getTop() > middle || view.getBottom() < middle);
        found.sort((a, b) -> a.getLeft() - b.getLeft());
        return found;
    }

    private Button button(String text) {
        // The first Button whose text equals the given one; get() throws NoSuchElementException
        // when none does.
        return TestViews.findAll(content(), Button.class).stream()
                .filter(button -> button.getText().toString().equals(text)).findFirst().get();
    }

    private static ImageView icon(View root, int drawable) {
        // An icon is matched by the resource id its drawable was created from, which Robolectric's
        // shadow records.
        return TestViews.findAll(root, ImageView.class).stream().filter(view -> view.getDrawable() != null
                && shadowOf(view.getDrawable()).getCreatedFromResId() == drawable).findFirst().get();
    }

    private static void pick(String item) {
        // The latest dialog must be an AlertDialog with a list; the item is clicked through the
        // list so its listener runs, then queued work is run.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    private int headerTextColor() {
        return TestViews.find(TestViews.find(decor(main.get()), DiaryHeaderView.class), TextView.class).getCurrentTextColor();
    }

    private static boolean fullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Written straight to DiaryDatabase, bypassing the UI; the item is returned so a test can open
     * it in the editor.
     */
    private static DiaryItem entry(int year, int month, int day, String text) {
        DiaryItem item = new DiaryItem(year, month, day);
        item.setText(text);
        DiaryDatabase.insert(item);
        return item;
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out: createBitmap throws IllegalArgumentException for a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void click(View view) {
        // performClick returns true only when a click listener handled the click, so clicking a
        // view without one fails the test.
        assertTrue(view.performClick());
        idle();
    }

    private View content() {
        return TestViews.find(decor(settings), SettingsView.class);
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the file the settings screen writes, as the stored-value
        // assertions show.
        return App.getInstance().getSharedPreferences("settings", 0);
    }

    private static void idle() {
        // Runs everything queued on the main looper now, so posted layout, dialogs and callbacks
        // finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

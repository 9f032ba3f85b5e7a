/*
 * Robolectric tests that drive the settings screen's backup row against the server
 * DropboxServerStub sets up, with storage in a fresh temporary folder for each test. Every action
 * goes through choose, which taps the row, checks how many items the menu offers and clicks one;
 * confirmAndWait then accepts the confirmation and polls until the progress dialog closes, since
 * the transfer may finish only after several looper rounds. The menu size shows the link state:
 * two items before linking, three once a token is stored. Sign-in is faked by setting
 * AuthActivity.result and pausing and resuming the activity, after which the token is read from
 * the "prefs" preferences.
 */
package net.rentebex.daygram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.stub.DropboxServerStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.rentebex.daygram.calendar.CircleButton;
import net.rentebex.daygram.calendar.DayCellView;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.setting.SettingActivity;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The backup row links Dropbox, backs the database up to the server stand-in, restores it and unlinks. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * Backups land under files/ in this folder, and revoked tokens are listed in
     * revoked-tokens.txt.
     */
    private Path server;

    @Before
    public void useFreshServer() throws Exception {
        // A new folder per test keeps one test's backup from reaching the next; the property is
        // set before install is called.
        server = Files.createTempDirectory("dropbox-server");
        System.setProperty(DropboxServerStub.DIR_PROPERTY, server.toString());
        DropboxServerStub.install();
    }

    @After
    public void forgetSignIn() {
        // AuthActivity.result is static, so it is cleared to keep one test's fake sign-in out of
        // the next.
        AuthActivity.result = null;
    }

    @Test
    public void backupRestoreAndUnlink() throws Exception {
        // The entry is dated the 1st of the current month so the diary opened after the restore
        // shows it.
        DiaryItem entry = new DiaryItem(AppUtils.getYear(), AppUtils.getMonth(), 1);
        entry.setText("Backed up");
        DiaryDatabase.insert(entry);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();

        choose(activity, 2, 0); // backup, not linked yet: the sign-in starts
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // The secret extra is what ends up stored as dropboxAccessToken, as the check below shows.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", "token-1").putExtra("UID", "42");
        // Pausing and resuming lets the activity pick up the finished sign-in.
        controller.pause().resume();
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertEquals("token-1", prefs.getString("dropboxAccessToken", null));

        // With a token stored the menu has three items; item 0 backs up and must write
        // files/daygram.sqlite on the server.
        choose(activity, 3, 0);
        confirmAndWait();
        assertTrue(Files.isRegularFile(server.resolve("files/daygram.sqlite")));

        entry.setText("Changed after the backup");
        DiaryDatabase.update(entry);
        // Item 1 restores; after the local change, the diary must show the backed-up text again.
        choose(activity, 3, 1);
        confirmAndWait();
        // A fresh MainActivity reads the restored database; its cells must hold exactly the one
        // backed-up entry.
        MainActivity diary = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        List<String> shown = new ArrayList<>();
        for (DayCellView cell : TestViews.findAll(diary.getWindow().getDecorView(), DayCellView.class)) {
            shown.add(cell.getItem().getText());
        }
        assertEquals(List.of("Backed up"), shown);

        choose(activity, 3, 2); // unlink
        // Unlinking removes the token locally at once, but its revocation reaches the server
        // later, so that file is polled.
        assertFalse(prefs.contains("dropboxAccessToken"));
        Path revoked = server.resolve("revoked-tokens.txt");
        waitFor(() -> Files.exists(revoked) && read(revoked).contains("token-1"));
        // Once unlinked the menu is back to two items, and item 0 starts the sign-in again.
        choose(activity, 2, 0);
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreWithNothingOnTheServerKeepsTheDiary() throws Exception {
        DiaryItem entry = new DiaryItem(2020, 2, 29);
        entry.setText("Only here");
        DiaryDatabase.insert(entry);
        // The token is stored directly, so the menu offers three items without a sign-in.
        App.getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("dropboxAccessToken", "token-2").commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        choose(activity, 3, 1);
        confirmAndWait();
        assertEquals("Only here", DiaryDatabase.findByDate(2020, 2, 29).getText());
        // Restoring with no backup on the server keeps the local entry, and no files folder is
        // created.
        assertFalse(Files.exists(server.resolve("files")));
    }

    /** Taps the backup row as a finger does and picks an entry of the menu it opens. */
    private static void choose(Activity activity, int count, int which) {
        // The first CircleButton in the window is taken as the backup row.
        View row = TestViews.find(activity.getWindow().getDecorView(), CircleButton.class);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the item count first catches a menu opened in the wrong link state.
        assertEquals(count, menu.getListView().getAdapter().getCount());
        // The item is clicked with no view, using which as both position and id.
        menu.getListView().performItemClick(null, which, which);
        idle();
    }

    /** OK in the confirmation, then waits until the task has closed its progress dialog. */
    private static void confirmAndWait() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The cast and the wait below need the progress dialog to be the latest one shown.
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> !progress.isShowing());
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // At most 500 rounds of 20 ms, about 10 seconds; each round runs the looper so posted
        // results are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String read(Path file) {
        try {
            // A missing or unreadable file reads as empty text, so waitFor simply keeps polling.
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }

    private static void idle() {
        // Runs every task due now on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Checks App startup settings under Robolectric: defaults on the first start, stored values kept
 * on a restart, and the old theme.index turned into theme.name.
 */
package net.rentebex.daygram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start: defaults for missing settings only, and the old theme.index migrated once. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private SharedPreferences restartWith(SharedPreferences.Editor stored) {
        // commit writes synchronously, so the values are stored before onCreate runs again.
        stored.commit();
        RuntimeEnvironment.getApplication().onCreate();
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void startKeepsStoredValuesAndMigratesThemeIndex() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("How was your day?", prefs.getString("reminder.text", null));
        assertEquals("default", prefs.getString("theme.name", null));

        // One restart checks three rules. A stored font.size of 5 survives, a removed border.style
        // gets its default "a", and theme.index 7 replaces the stored "night" with "sea" and is
        // then removed.
        prefs = restartWith(prefs.edit().putInt("font.size", 5).remove("border.style")
                .putString("theme.name", "night").putInt("theme.index", 7));
        assertEquals(5, prefs.getInt("font.size", 0));
        assertEquals("a", prefs.getString("border.style", null));
        assertEquals("sea", prefs.getString("theme.name", null));
        assertFalse(prefs.contains("theme.index"));

        // A second restart maps 16 to "default", showing that theme.index is migrated again
        // whenever it is present.
        prefs = restartWith(prefs.edit().putInt("theme.index", 16));
        assertEquals("default", prefs.getString("theme.name", null));
    }
}

/*
 * Shows one diary entry in an EntryView inside a FrameLayout and lets the user swipe to a
 * neighbouring entry. The entry comes from the launching intent, either as a serialized item with
 * optional search results, or as a date that defaults to today. dispatchTouchEvent feeds swipes to
 * the gesture listener, which moves through the database or through the search results; the text
 * is saved before each move, on pause and on low memory. A pinned entry gets the editor focused
 * and the keyboard shown shortly after start.
 */
package net.rentebex.daygram;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.List;

import net.rentebex.daygram.calendar.SwipeTouchListener;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.KeyboardResizer;
import net.rentebex.daygram.util.Marker;
import net.rentebex.daygram.util.ViewHelper;

public class ContentActivity extends BaseActivity implements Marker {
    private SwipeTouchListener gestureListener;
    /**
     * Null when the activity was not opened from a search, which makes navigation use the database
     * instead of searchResults.
     */
    private String searchKeyword;
    private List<DiaryItem> searchResults;
    private DiaryItem entry;
    private EntryView editor;
    private FrameLayout container;

    /**
     * Besides building the view, this replaces the editor field, so later saves, touches and
     * keyboard callbacks go to the newest view.
     */
    private EntryView createEditor() {
        EntryView view = new EntryView(this);
        view.bindItem(entry, searchKeyword);
        editor = view;
        view.setOnTouchListener(gestureListener);
        return view;
    }

    private void vibrate() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200L);
    }

    protected void showNextEntry() {
        DiaryItem item = null;
        if (searchKeyword == null) {
            item = DiaryDatabase.findNext(entry);
        } else {
            // If the entry is not in the results, indexOfEntry gives -1 and the first result is
            // shown; with 3 results and the entry at index 2, the next index 3 is out of range and
            // the device vibrates.
            int index = indexOfEntry(entry) + 1;
            if (index < searchResults.size()) {
                item = searchResults.get(index);
            }
        }
        if (item != null) {
            showEntry(item);
        } else {
            vibrate();
        }
    }

    protected void showPreviousEntry() {
        DiaryItem item = null;
        if (searchKeyword == null) {
            item = DiaryDatabase.findPrevious(entry);
        } else {
            // Index 0, and -1 for an entry missing from the results, both mean there is no
            // previous result.
            int index = indexOfEntry(entry);
            if (index > 0) {
                item = searchResults.get(index - 1);
            }
        }
        if (item != null) {
            showEntry(item);
        } else {
            vibrate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Normal dispatch runs first so the views still handle the event, but the value returned
        // is the gesture listener's, not super's.
        super.dispatchTouchEvent(ev);
        return gestureListener.onTouch(editor, ev);
    }

    @Override
    public void onBackPressed() {
        editor.stopEditing();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        gestureListener = new SwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                if (!editor.isEditing()) showNextEntry();
            }

            @Override
            public void onSwipeRight() {
                if (!editor.isEditing()) showPreviousEntry();
            }
        };
        Intent intent = getIntent();
        DiaryItem item = (DiaryItem) intent.getSerializableExtra("item");
        // Without a serialized item, a new DiaryItem is built for the given date, each part
        // defaulting to today's, and is flagged; it is pinned only when editor.required is true.
        if (item == null) {
            int year = intent.getIntExtra("item.year", AppUtils.getYear());
            int month = intent.getIntExtra("item.month", AppUtils.getMonth());
            int day = intent.getIntExtra("item.day", AppUtils.getDayOfMonth());
            item = new DiaryItem(year, month, day);
            item.setFlagged(true);
            item.setPinned(intent.getBooleanExtra("editor.required", false));
        } else {
            // A passed item gets its text reloaded from the database for its date, so text carried
            // in the intent is replaced by the stored version.
            item.setText(DiaryDatabase.findByDate(item.getYear(), item.getMonth(), item.getDay()).getText());
            searchKeyword = intent.getStringExtra("searchKeyword");
            searchResults = (List<DiaryItem>) intent.getSerializableExtra("searchResults");
        }
        entry = item;
        createEditor();
        container = new FrameLayout(this);
        container.addView(editor, ViewHelper.createMatchParentParams());
        setContentView(container);
        KeyboardResizer.attach(this, new KeyboardResizer.KeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                editor.setupEditing(false);
            }

            @Override
            public void onKeyboardShown() {
                editor.setupEditing(true);
            }
        });
        // The focus and keyboard steps run 300 ms later, posted on the container, after onCreate
        // has returned.
        if (item.isPinned()) {
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditText view = editor.getEditor();
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
                    // start a new paragraph after existing text and put the cursor at the end
                    String content = view.getText().toString();
                    int length = content.length();
                    // Worked example: "Hello" does not end in a newline, so it becomes "Hello\n\n"
                    // and the cursor goes to position 7; text of two characters or fewer, or
                    // ending in a newline, is left as is.
                    if (length > 2 && content.charAt(length - 1) != '\n') {
                        content += "\n\n";
                        view.setText(content);
                        length = content.length();
                    }
                    view.setSelection(Math.max(0, length));
                }
            }, 300L);
        }

    }

    @Override
    public void onLowMemory() {
        editor.saveText();
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        editor.saveText();
        super.onPause();
    }

    /**
     * Entries match by date string, not by object identity, so a newly built item for the same
     * date is still found in the results.
     */
    private int indexOfEntry(DiaryItem entry) {
        int i = 0;
        for (DiaryItem item : searchResults) {
            if (item.getDateString().equals(entry.getDateString())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * The outgoing entry is saved first, and the new entry's text comes from the database, as in
     * onCreate. createEditor points editor at the new view at once, so later touches and saves go
     * to the new entry. The new view fades in over the old one in 340 ms, and the old view is
     * removed 300 ms after its own fade-out ends.
     */
    private void showEntry(DiaryItem entry) {
        editor.saveText();
        // Any text carried by the passed item is overwritten with the stored text for its date.
        entry.setText(DiaryDatabase.findByDate(entry.getYear(), entry.getMonth(), entry.getDay()).getText());
        this.entry = entry;
        final EntryView oldEditor = editor;
        ViewGroup view = createEditor();
        container.addView(view, ViewHelper.createMatchParentParams());
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeOut.setDuration(340);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(oldEditor);
                    }
                }, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        oldEditor.startAnimation(fadeOut);
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setDuration(340);
        view.startAnimation(fadeIn);
    }
}

/*
 * Shows one diary item as a page: a date header and page background painted into a cached bitmap,
 * with the item's text in an editor inside a scroll view. The constructor builds the child views
 * and loads the border style and any theme wallpaper. bindItem then supplies the item and its
 * text, and can grey out matches of a search keyword. setupEditing switches modes and records the
 * cursor. The next onLayout places the buttons and scroll view and restores focus, selection and
 * scroll from state shared with the tap detector. saveText writes the item back, inserting it if
 * flagged or updating it otherwise; drawHeader reads the item, so bindItem must run before the
 * first draw.
 */
package net.rentebex.daygram;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.calendar.TodayBannerView;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.PagePainter;
import net.rentebex.daygram.util.ThemeUtils;
import net.rentebex.daygram.util.ViewHelper;

public class EntryView extends ViewGroup {
    // Margin
    private static final float margin = ViewHelper.scaleValue(8.38);

    // Gutter
    private static final float gutter = ViewHelper.scaleValue(24);

    // Model instance
    private DiaryItem item;

    // Layout rect container
    private RectF borderRect;

    // Caching - WeakReference allows garbage collection
    private WeakReference<Bitmap> cachedBitmap = new WeakReference<>(null);

    // Components
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the item's text; it sits inside contentFrame, which sits inside scrollView.
     */
    private EditText editor;
    private FrameLayout contentFrame;
    private ScrollView scrollView;
    private ImageButton addTimeButton;
    private ImageButton doneButton;

    // State
    private boolean editing = false;
    /**
     * Cursor offset waiting to be restored; -1 means nothing is pending. setupEditing(true) sets
     * it and onLayout consumes it, resetting it to -1.
     */
    private int savedSelection = -1;
    /**
     * Y of the last tap in contentFrame coordinates, which already include the scroll offset; -1
     * means no tap yet. onLayout sets it to 0 after its no-tap branch, so later restores take the
     * tap branch and scroll toward the top.
     */
    private int touchY = -1;

    // Style
    private String borderStyle = "a";
    /**
     * Wallpaper bitmap cropped to the screen and shared through App, so later instances reuse it
     * instead of loading it again.
     */
    private Bitmap background;


    /**
     * ViewGroup skips onDraw unless setWillNotDraw(false) is called. initViews must run before
     * hideKeyboard, which uses the editor. The theme bitmap is loaded and cropped only when App
     * holds no wallpaper yet and a theme is set; the result is stored back in App.
     */
    public EntryView(Context context) {
        super(context);
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        initViews(context);
        hideKeyboard();

        // Load border style from settings
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        borderStyle = prefs.getString("border.style", "a");

        // Load wallpaper
        String themeName = ThemeUtils.getThemeName(context);
        Bitmap wallpaper = App.getInstance().getWallpaperBitmap();
        if (wallpaper == null && themeName != null) {
            Bitmap fullBitmap = ThemeUtils.loadThemeBitmap(context, themeName);
            if (fullBitmap != null) {
                wallpaper = ThemeUtils.cropToScreen(context, fullBitmap);
                App.getInstance().setWallpaperBitmap(wallpaper);
            }
        }
        background = wallpaper;
    }

    /**
     * Besides hiding the soft keyboard, this makes the editor unfocusable, so it stays without
     * focus until a tap in contentFrame or a runnable posted by onLayout makes it focusable again.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        editor.setFocusable(false);
        editor.setFocusableInTouchMode(false);
    }

    // Getters
    public EditText getEditor() {
        return editor;
    }

    public DiaryItem getItem() {
        return item;
    }

    /**
     * Background and header are rendered once into an offscreen bitmap the size of the view, then
     * blitted. The weak reference lets the GC drop it, in which case it is rebuilt on the next
     * draw. On OutOfMemoryError, both are drawn straight onto the canvas and cachedBg stays null,
     * so no blit follows.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Fix width and height
        final int w = getWidth();
        final int h = getHeight();
        // Try getting the cached background bitmap
        Bitmap cachedBg = cachedBitmap.get();
        // If it's null
        if (cachedBg == null) {
            try {
                // Try to load the background bitmap into cache
                cachedBg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // Draw background onto the bitmap
                Canvas bgCanvas = new Canvas(cachedBg);
                drawBackground(bgCanvas, w, h);
                // Draw text onto the bitmap
                drawHeader(bgCanvas, w, h);
                // Cache bitmap
                cachedBitmap = new WeakReference<>(cachedBg);
            } catch (OutOfMemoryError e) {
                drawBackground(canvas, w, h);
                drawHeader(canvas, w, h);
            }
        }
        // If the background is valid
        if (cachedBg != null) {
            // Draw from cache
            canvas.drawBitmap(cachedBg, 0, 0, null);
        }
    }

    /**
     * Recycling on a bounds change forces onDraw to rebuild the cache at the new size. The content
     * area is inset by margin plus gutter on both sides and starts 102 scaled units down. Its
     * bottom stays clear of the buttons while editing.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Update background cache on screen change
        if (changed) {
            if (cachedBitmap.get() != null) {
                cachedBitmap.get().recycle();
                cachedBitmap.clear();
            }
        }
        // Layout coordinates
        final int w = getWidth();
        final int h = getHeight();
        float l = margin + gutter;
        float t = ViewHelper.scaleValue(102);
        float r = w - (margin + gutter);
        float b;
        // Then position & size the command buttons
        if (editing) {
            // Measure
            doneButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            // Position
            int buttonLeft = (int) (w - margin - doneButton.getMeasuredWidth() - ViewHelper.scaleValue(14));
            // Buttons sit flush with the bottom edge; the done button is right-aligned with an
            // extra 14 scaled units of inset.
            int buttonTop = h - doneButton.getMeasuredHeight();
            doneButton.layout(buttonLeft, buttonTop,
                    buttonLeft + doneButton.getMeasuredWidth(),
                    buttonTop + doneButton.getMeasuredHeight());
            // Measure
            addTimeButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            // Position
            int timeButtonLeft = (int) (margin + ViewHelper.scaleValue(11));
            // Centres the time button vertically on the done button: a 60 px done button and a 40
            // px time button give a top of buttonTop + 10.
            int timeButtonTop = buttonTop + (doneButton.getMeasuredHeight() - addTimeButton.getMeasuredHeight()) / 2;
            addTimeButton.layout(timeButtonLeft, timeButtonTop,
                    timeButtonLeft + addTimeButton.getMeasuredWidth(),
                    timeButtonTop + addTimeButton.getMeasuredHeight());
        }
        // Constraint to the editor bottom
        b = h - margin - ViewHelper.scaleValue(20);
        // While editing, the content ends where the buttons begin, so text never runs under them.
        if (editing) b = h - doneButton.getMeasuredHeight();
        // Prepare to size and position the content view finally
        // Set the content drawing area
        scrollView.measure(
                MeasureSpec.makeMeasureSpec((int) (r - l), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (b - t), MeasureSpec.EXACTLY));
        scrollView.layout((int) (l), (int) (t), (int)r, (int)b);
        // Request focus and select if necessary
        if (savedSelection >= 0 && touchY >= 0) {
            // Clearing savedSelection before posting makes later layout passes skip this restore.
            // The posted work runs after the current layout pass.
            final int sel = savedSelection;
            final int scrollHeight = (int) (b - t);
            savedSelection = -1;
            post(new Runnable() {
                @Override
                public void run() {
                    editor.setFocusable(true);
                    editor.setFocusableInTouchMode(true);
                    try {
                        // The saved offset can exceed the current text length, and setSelection
                        // then throws; the cursor is simply left where it is.
                        editor.setSelection(sel);
                    }
                    catch (IndexOutOfBoundsException ignored) {}
                    editor.requestFocus();
                    // Centres the tapped line: with touchY 900 and a 600 px viewport this scrolls
                    // to 600. ScrollView clamps a negative result to the top.
                    scrollView.scrollTo(0, touchY - scrollHeight / 2);
                }
            });
        } else if (savedSelection >= 0 && touchY == -1) {
            final int sel = savedSelection;
            savedSelection = -1;
            touchY = 0;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    editor.setFocusable(true);
                    editor.setFocusableInTouchMode(true);
                    try {
                        editor.setSelection(sel);
                    }
                    catch (IndexOutOfBoundsException ignored) {}
                    editor.requestFocus();
                    scrollView.scrollTo(0, contentFrame.getHeight() - 1);
                }
            }, 50);
        }
    }

    /**
     * Clears the cache because drawBackground paints differently per mode: while editing the
     * height is stretched and the wallpaper is not scaled.
     */
    public void setupEditing(boolean editing) {
        this.editing = editing;
        // The cached page is drawn for one mode; the other mode draws it anew.
        cachedBitmap.clear();
        invalidate();

        if (editing) {
            // Recorded here so the next onLayout can restore the cursor after focus changes.
            savedSelection = editor.getSelectionStart();

            // After a tap, focus is withdrawn and the scroll reset until the runnable posted by
            // onLayout restores them at the tapped position.
            if (touchY > 0) {
                editor.setFocusable(false);
                editor.setFocusableInTouchMode(false);
                scrollView.scrollTo(0, 0);
            }

            addTimeButton.setVisibility(VISIBLE);
            doneButton.setVisibility(VISIBLE);
        } else {
            addTimeButton.setVisibility(INVISIBLE);
            doneButton.setVisibility(INVISIBLE);

            // Without a hardware keyboard, the editor is made unfocusable when leaving edit mode,
            // so it cannot take focus again until the next tap.
            if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
                editor.setFocusable(false);
                editor.setFocusableInTouchMode(false);
            }
        }
    }

    /**
     * Produces text such as "3:07pm " (lowercased, with a trailing space) and replaces the current
     * selection with it. A negative selection is treated as 0, and the ends are ordered because a
     * selection can run backwards.
     */
    private void insertTimestamp() {
        // Format time
        SimpleDateFormat sdf = new SimpleDateFormat("h:mma ", Locale.ENGLISH);
        String timeString = sdf.format(new Date());
        timeString = timeString.toLowerCase();
        // Insert time string at cursor position
        int start = Math.max(editor.getSelectionStart(), 0);
        int end = Math.max(editor.getSelectionEnd(), 0);
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        editor.getText().replace(from, to, timeString, 0, timeString.length());
    }

    private void closeActivity() {
        // Requires this view to be created with an Activity context; any other context makes the
        // cast throw.
        Activity activity = (Activity) getContext();
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_fadein,
                R.anim.activity_fadeout);
    }

    /**
     * Only hides the keyboard and saves; the editing flag and button visibility are left
     * unchanged.
     */
    protected void stopEditing() {
        // Hide keyboard if it's showing
        hideKeyboard();

        // Save content
        saveText();
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * A flagged item is stored with insert and then unflagged, but only when its text is
     * non-empty; an empty flagged item stays flagged and unsaved. An unflagged item is always
     * updated, even when empty.
     */
    protected void saveText() {
        DiaryItem item = this.item;
        boolean isFlagged = item.isFlagged();
        item.setText(editor.getText().toString());
        if(isFlagged) {
            if (!item.getText().isEmpty()) {
                DiaryDatabase.insert(item);
                item.setFlagged(false);
            }
        } else {
            DiaryDatabase.update(item);
        }
    }

    /**
     * Child order matters: scrollView is added before the buttons, so the buttons draw on top of
     * it. The font size preference defaults to 3 and is converted to pixels by ColorPalette.
     */
    private void initViews(Context context) {

        SharedPreferences prefs;

        // Get font size from preferences
        prefs = getContext().getSharedPreferences(
                "settings", Context.MODE_PRIVATE);
        int fontSize = prefs.getInt("font.size", 3);

        // Whether to use system font
        boolean systemFontEnabled = 
            prefs.getBoolean("system.font.enabled", false);

        // Add scroll view container for content frame
        scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        addView(scrollView);

        // Add editable and selectable text view
        editor = new AppCompatEditText(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Ctrl+T on key release inserts the time at the cursor. Ctrl+Enter saves and
                // closes the activity. In both cases the event still goes on to the default
                // handling.
                if (event.isCtrlPressed() &&
                        event.getKeyCode() == KeyEvent.KEYCODE_T &&
                        event.getAction() == KeyEvent.ACTION_UP)
                    insertTimestamp();
                if (event.isCtrlPressed() &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    saveText();
                    closeActivity();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // Add the necessary input type
        editor.setInputType(editor.getInputType() |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setBackgroundColor(Color.TRANSPARENT);
        editor.setGravity(Gravity.TOP);
        editor.setPadding(0, 0, 0, 0);
        editor.setLineSpacing(ViewHelper.scaleValue(4.4), 1);
        // Set font and size
        editor.setTypeface(
                systemFontEnabled ?
                Typeface.DEFAULT : App.getGeorgiaTypeface());
        editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                ColorPalette.getFontSizePx(fontSize));
        editor.setTextColor(ViewHelper.textColorDark);

        // Add container view for editor
        contentFrame = new FrameLayout(context) {
            private int xTouch = 0;
            private int yTouch = 0;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                boolean ret = super.onInterceptTouchEvent(ev);
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    xTouch = (int) ev.getX();
                    yTouch = (int) ev.getY();
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    int x2 = (int) ev.getX();
                    int y2 = (int) ev.getY();
                    if (Math.abs(x2 - xTouch) < ViewHelper.scaleValue(10) &&
                            Math.abs(y2 - yTouch) < ViewHelper.scaleValue(10)) {
                        touchY = y2;
                        editor.setFocusable(true);
                        editor.setFocusableInTouchMode(true);
                        // Not intercepting lets the editor receive the up event itself, so it can
                        // place the cursor and take focus.
                        return false;
                    }
                    // After a drag, both saved coordinates are reset.
                    xTouch = yTouch = -1;
                }
                return ret;
            }
        };
        contentFrame.addView(editor, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView.addView(contentFrame);

        // Set scroll view transparent if theme wallpaper is active
        if (ThemeUtils.getThemeName(context) != null) {
            // With a theme active, the scroll view and frame must not paint over the wallpaper
            // that onDraw renders behind them.
            scrollView.setBackgroundColor(Color.TRANSPARENT);
            contentFrame.setBackgroundColor(Color.TRANSPARENT);
            editor.setBackgroundColor(Color.TRANSPARENT);
        }

        // -- Add command buttons --
        // Add time button
        addTimeButton = new ImageButton(context);
        // Both buttons start hidden; setupEditing(true) shows them, and onLayout positions them
        // only while editing.
        addTimeButton.setVisibility(INVISIBLE);
        addTimeButton.setBackgroundResource(0);
        addTimeButton.setImageResource(R.drawable.add_time_btn);
        addTimeButton.setPadding(0, 0, 0, 0);
        addTimeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                insertTimestamp();
            }
        });
        addView(addTimeButton);
        // Save button
        doneButton = new ImageButton(context);
        doneButton.setVisibility(INVISIBLE);
        doneButton.setBackgroundResource(0);
        doneButton.setImageResource(R.drawable.done_btn);
        doneButton.setPadding(0, 0, 0, 0);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing();
            }
        });
        addView(doneButton);
    }

    /**
     * The full date line is measured only to centre it. It is then drawn in two pieces so the
     * weekday alone can take the accent colour when getDayOfWeek returns 1. Months are 1-based,
     * hence the -1 index.
     */
    private void drawHeader(Canvas canvas, int w, int h) {
        int dayOfWeek = item.getDayOfWeek();
        String weekday = item.getWeekdayName();
        String dateLine = String.format("%s / %s %d / %d", weekday,
                TodayBannerView.monthNames[item.getMonth() - 1],
                item.getDay(), item.getYear());
        String dateRest = String.format(" / %s %d / %d",
                TodayBannerView.monthNames[item.getMonth() - 1],
                item.getDay(), item.getYear());
        Rect bounds = new Rect();
        // Prepare to draw the text
        int mode;
        mode = dayOfWeek == 1 ? 1 : 0;
        // Prepare paint object
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(App.getSansTypeface());
        paint.setTextSize(ViewHelper.scaleValue(32));
        paint.getTextBounds(dateLine, 0, dateLine.length(), bounds);
        float dateTextX = (w - bounds.width()) / 2F;
        // Places the baseline about halfway into the 72-unit band above the divider drawn by
        // drawBackground. It relies on borderRect, which drawBackground sets first in onDraw.
        float dateTextY = borderRect.top + (ViewHelper.scaleValue(72) / 2F + Math.abs(bounds.top) / 2F);
        paint.setColor(mode != 0 ? ViewHelper.accentColor : ViewHelper.textColorDark);
        canvas.drawText(weekday, dateTextX, dateTextY, paint);
        paint.getTextBounds(weekday, 0, weekday.length(), bounds);
        // Starts the rest of the line exactly where the weekday ends.
        dateTextX = dateTextX + bounds.width();
        paint.setColor(ViewHelper.textColorDark);
        canvas.drawText(dateRest, dateTextX, dateTextY, paint);
    }

    protected void finishEditing() {
        // The flag is read first because saveText clears it after inserting. Only an entry that
        // was flagged before saving closes the activity.
        boolean isFlagged = item.isFlagged();
        stopEditing();
        if(isFlagged) closeActivity();
    }

    private void drawBackground(Canvas canvas, int w, int h) {
        // Relative coordinates
        float l, t, r, b;
        if (editing) {
            // While editing, the page is made taller by margin plus 4 scaled units, so its bottom
            // border falls below the canvas edge.
            h += margin + ViewHelper.scaleValue(4);
        }
        // Check if wallpaper is available
        boolean hasWallpaper = false;
        Bitmap wallpaper = background;
        hasWallpaper = ThemeUtils.getThemeName(getContext()) != null &&
                wallpaper != null;

        // Prepare rect
        borderRect = new RectF(l = margin, t = margin, r = w - margin, b = h - margin);

        //Draw page
        if (!hasWallpaper) {
            // Border style values "a", "b", "c" and "e" pick a page painter; any other value draws
            // no page.
            if (borderStyle.equals("a")) {
                PagePainter.drawLinedPage(canvas, paint, w, h, borderRect);
            } else if (borderStyle.equals("b")) {
                PagePainter.drawRuledPage(canvas, paint, w, h,
                        borderRect, margin);
            } else if (borderStyle.equals("c")) {
                PagePainter.drawBlankPage(canvas, paint, w, h, borderRect);
            } else if (borderStyle.equals("e")) {
                PagePainter.drawSolidPage(canvas, paint, w, h, borderRect);
            }
        }

        // Draw bitmap background only if available
        if (hasWallpaper) {
            // While editing, the wallpaper is drawn at its own size from the top-left, so a view
            // smaller than the bitmap crops it. Otherwise it is stretched to fill the view.
            if (editing) {
                canvas.drawBitmap(wallpaper, 0, 0, paint);
            } else {
                canvas.drawBitmap(wallpaper,
                        new Rect(0, 0,
                                wallpaper.getWidth(), wallpaper.getHeight()),
                        new Rect(0, 0, getWidth(), getHeight()), paint);
            }
            // Draw translucent overlay
            paint.setColor(ViewHelper.applyAlpha(
				ColorPalette.overlayColor, ColorPalette.overlayAlpha));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(borderRect, paint);
        }


        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ViewHelper.parseHexWithAlpha("#404040", 0.97F));
        paint.setStrokeWidth(ViewHelper.scaleValue(1.7));
        // Divider under the header, 72 scaled units below the top border and inset 54 units from
        // each side.
        canvas.drawLine(l + ViewHelper.scaleValue(54), t + ViewHelper.scaleValue(72),
                r - ViewHelper.scaleValue(54), t + ViewHelper.scaleValue(72), paint);
    }

    /**
     * With a keyword, every non-overlapping, case-insensitive match is coloured grey. For example,
     * "Tea and tea" with keyword "TEA" gets spans over 0–3 and 8–11. A null keyword shows the
     * plain text.
     */
    public void bindItem(DiaryItem item, String keyword) {
        this.item = item;
        if (null != keyword) {
            int patternColor = Color.parseColor("#8c8c8c");

            SpannableString text = new SpannableString(item.getText());
            int indexOf;
            int start = 0;

            String content = item.getText().toLowerCase();
            String pattern = keyword.toLowerCase();

            // An empty pattern would match at every position without advancing
            while (!pattern.isEmpty() && (indexOf = content.indexOf(pattern, start)) != -1) {
                text.setSpan(new ForegroundColorSpan(patternColor), indexOf,
                        indexOf + pattern.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = indexOf + pattern.length();
            }
            editor.setText(text, TextView.BufferType.SPANNABLE);
        } else {
            editor.setText(item.getText());
        }
    }
}

/*
 * Shows one search hit as a fixed-height row: a two-line snippet at the top, the entry's date at
 * lower left and the match count at lower right. bind stores the entry and collapses whitespace in
 * its text. It then asks AppUtils.countOccurrences for the count and first match position, cuts a
 * window of up to 180 characters starting shortly before that match, and colours the first match
 * inside it with highlightColor. The snippet's typeface and size are read from the "settings"
 * preferences when the row is built, so later changes apply only to new rows.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rentebex.daygram.App;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.ViewHelper;

/**
 * Represents a search result (content+timestamp+count)
 */
public class SearchResultView extends ViewGroup {
    private TextView dateView;
    private TextView countView;
    private TextView snippetView;
    private DiaryItem entry;

    static final int mutedColor = Color.parseColor("#aaa9a7");
    static final int textColor = Color.parseColor("#272727");
    static final int highlightColor = Color.parseColor("#8c8c8c");

    /**
     * Any run of whitespace, line breaks included, becomes one space, so the snippet and the match
     * index refer to the same flattened text.
     */
    private static Pattern whitespacePattern = Pattern.compile("\\s+|\\n+", Pattern.CASE_INSENSITIVE);

    public SearchResultView(Context context) {
        super(context);

        initViews(context);
    }

    private void initViews(Context context) {
        // create date view
        dateView = new TextView(context);
        dateView.setTypeface(App.getSansTypeface());
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        dateView.setTextColor(mutedColor);
        dateView.setGravity(Gravity.CENTER);
        // Placeholder until bind sets the real date; the count text below is a placeholder in the
        // same way.
        dateView.setText("August 15 / 2015 / Friday");
        addView(dateView);

        // create count view
        countView = new TextView(context);
        countView.setTypeface(App.getSansTypeface());
        countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        countView.setTextColor(mutedColor);
        countView.setGravity(Gravity.CENTER);
        countView.setText("2 found");
        addView(countView);

        // create snippet view
        SharedPreferences preferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The level defaults to 3 when unset; ColorPalette.getFontSizePx is applied with the pixel
        // unit, so it yields pixels.
        int size = preferences.getInt("font.size", 3);
        boolean systemFont = preferences.getBoolean("system.font.enabled", false);

        snippetView = new TextView(context);
        if (systemFont)
            snippetView.setTypeface(Typeface.DEFAULT);
        else
            snippetView.setTypeface(App.getGeorgiaTypeface());
        snippetView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ColorPalette.getFontSizePx(size));
        snippetView.setTextColor(textColor);
        snippetView.setLines(2);
        snippetView.setLineSpacing(ViewHelper.scaleValue(4.8), 1.0f);
        snippetView.setGravity(Gravity.CENTER_VERTICAL);
        addView(snippetView);
    }

    public DiaryItem getItem() {
        return entry;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // layout date
        ViewHelper.layoutTopLeft(dateView, ViewHelper.scaleValue(21), (b - t) - ViewHelper.scaleValue(28));

        // layout count
        ViewHelper.layoutTopLeft(countView, (r - l) - countView.getMeasuredWidth() - ViewHelper.scaleValue(21), (b - t) - ViewHelper.scaleValue(28));

        // layout snippet
        ViewHelper.layoutTopLeft(snippetView, ViewHelper.scaleValue(21), ViewHelper.scaleValue(12));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure dimensions
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Fixed row height of 88 scaled units whatever the height spec says.
        int height = ViewHelper.scaleValue(88);

        // measure date
        dateView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(ViewHelper.scaleValue(28), MeasureSpec.AT_MOST));

        // measure count
        countView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(ViewHelper.scaleValue(28), MeasureSpec.AT_MOST));

        // measure snippet
        int w = width - ViewHelper.scaleValue(21) - ViewHelper.scaleValue(21);
        // The snippet is the width minus 21 units on each side, and 88 − 12 − 28 = 48 units tall,
        // filling the gap between its top offset and the 28-unit strip for date and count.
        int h = height - ViewHelper.scaleValue(12) - ViewHelper.scaleValue(28);
        snippetView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        // set measurement
        setMeasuredDimension(width, height);
    }

    public void bind(DiaryItem bindItem, String key) {
        entry = bindItem;

        // bind date
        String dateText = String.format("%s %d / %d / %s",
                TodayBannerView.monthNames[entry.getMonth() - 1],
                entry.getDay(), entry.getYear(), entry.getWeekdayName());
        dateView.setText(dateText);

        // bind snippet
        String text = bindItem.getText();
        Matcher matcher = whitespacePattern.matcher(text);
        text = matcher.replaceAll(" ");

        // packet[0] is the count and packet[1] the match position in the flattened text, as used
        // below.
        int[] packet = AppUtils.countOccurrences(text, key);
        if (packet == null)
            throw new IllegalStateException("AppUtils.countOccurrences returns null!");
        int keywordIndex = packet[1];
        String countText = packet[0] + " found";
        countView.setText(countText);

        // start the snippet at a word boundary shortly before the keyword
        int backIndex = keywordIndex - 16;
        // Trace: a match at 40 gives backIndex 24; scanning down from 24, a space at 20 makes the
        // snippet start at 21, just after it. With no space found, or a match before 16, it starts
        // at 0.
        int startIndex = 0;
        if (backIndex >= 0)
            for (startIndex = backIndex; startIndex > 0; startIndex--)
                if (text.charAt(startIndex) == ' ') {
                    startIndex++;
                    break;
                }

        // Takes up to 180 characters, clipped at the text's end.
        int endIndex = startIndex + 180;
        if (endIndex > text.length())
            endIndex = text.length();

        text = text.substring(startIndex, endIndex);

        Spannable spannable = new SpannableString(text);
        // Searches the window again case-insensitively, so a match cut off by the window's end is
        // not coloured, and only the first hit in the window is marked.
        int keywordHighlightIndex = text.toLowerCase().indexOf(key.toLowerCase());
        if (keywordHighlightIndex >= 0) {
            spannable.setSpan(new ForegroundColorSpan(highlightColor),
                    keywordHighlightIndex,
                    keywordHighlightIndex + key.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        snippetView.setText(spannable, TextView.BufferType.SPANNABLE);
    }
}

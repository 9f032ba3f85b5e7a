package net.rentebex.daygram.util;

import android.graphics.Color;

/**
 * Shared colours and sizes. The sizes are scaled, so this class must be first used after
 * App.onCreate has set ViewHelper's scale.
 */
public class ColorPalette {
    public static int backgroundColor = Color.parseColor("#edebe6");
    public static int defaultBackground = Color.parseColor("#e9e7e3");
    public static int headerColor = Color.parseColor("#e0ddd6");
    public static int headerTextColor = Color.parseColor("#393939");
    public static int textPrimary = Color.parseColor("#393939");
    public static int entryTextColor = Color.parseColor("#1e1e1e");
    public static int sundayColor = Color.parseColor("#a84545");
    public static int pageColor = Color.parseColor("#f7f6f2");
    public static int overlayColor = Color.WHITE;
    public static float overlayAlpha = 0.6f;

    public static int headerHeight = ViewHelper.scaleValue(50);
    public static int monthBarHeight = headerHeight;
    /**
     * Offset of the first day cell; DiaryScrollLayout takes 70 off every top, so the first cell
     * starts just below the list's top edge.
     */
    public static int cellSpacing = ViewHelper.scaleValue(70);

    /**
     * Text size in pixels for the "font.size" setting, 1 (smallest) to 5.
     */
    public static int getFontSizePx(int fontSize) {
        int[] sizes = {13, 15, 17, 19, 22};
        return ViewHelper.scaleValue(sizes[fontSize - 1]);
    }
}

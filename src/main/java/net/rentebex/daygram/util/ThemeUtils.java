/*
 * Resolves the theme code stored under "theme.name" in the private "settings" preferences into
 * localized labels, a background bitmap and ARGB text, tint and day-number colors. The class holds
 * no fields, so each getter re-reads the preference on every call and always reflects the current
 * selection. A label picked from getThemeLabels maps back to its code through getThemeCode, and
 * getThemeLabel drives both directions. The "custom" code also reads "theme.custom.uri" for its
 * image and "theme.dark.photo" to switch between white and black text. loadThemeBitmap output can
 * be passed to cropToScreen, which consumes and recycles it.
 */
package net.rentebex.daygram.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

import net.rentebex.daygram.R;

/**
 * Stateless holder of static helpers; every color is built through ViewHelper.applyAlphaInt or
 * applyAlphaHex, which turn a fractional alpha into a 0–255 alpha byte.
 */
public class ThemeUtils {

	public static String[] getThemeLabels(Context context) {
		// The order of this array fixes the order of the returned labels; the same 22 codes are
		// repeated in getThemeCode, and a code present here but missing there would get a label
		// that maps back to "default".
		final String[] themeCodes = {"default", "custom", "stars", "snow",
				"light", "flight", "pink", "night", "forest", "flower", "morning",
				"leaf", "coffee", "sea", "lake", "paris", "raindrops", "sky", "hill",
				"farm", "fireworks", "fruits"};
		String[] themeLabels = new String[themeCodes.length];
		for (int i = 0; i < themeLabels.length; i++) {
			// Each label comes from getThemeLabel, so it follows the locale of the given context's
			// resources.
			themeLabels[i] = getThemeLabel(context, themeCodes[i]);
		}
		return themeLabels;
	}

	/**
	 * Reverse lookup by linear scan: it resolves each code's label and compares it with the input,
	 * so the cost is one string lookup per code. The first match wins, so if two codes ever shared
	 * a label the earlier code would be returned. A null or unmatched label compares unequal
	 * everywhere and falls through to "default".
	 */
	public static String getThemeCode(Context context, String themeLabel) {
		final String[] themeCodes = {"default", "custom", "stars", "snow",
				"light", "flight", "pink", "night", "forest", "flower", "morning",
				"leaf", "coffee", "sea", "lake", "paris", "raindrops", "sky", "hill",
				"farm", "fireworks", "fruits"};
		for (String themeCode : themeCodes) {
			String label = getThemeLabel(context, themeCode);
			if (label.equals(themeLabel)) {
				return themeCode;
			}
		}
		// Fallback for labels that match no code, for example a label produced under a different
		// locale than this context's.
		return "default";
	}

	/**
	 * Maps a code to its localized name through a chain of string comparisons; a null theme throws
	 * NullPointerException on the first equals. A code outside the chain returns the plain string
	 * "default" rather than a resource string.
	 */
	public static String getThemeLabel(Context context, String theme) {
		if (theme.equals("default")) {
			return context.getString(R.string.theme_name_default);
		} else if (theme.equals("custom")) {
			return context.getString(R.string.theme_name_custom);
		} else if (theme.equals("night")) {
			return context.getString(R.string.theme_name_night);
		} else if (theme.equals("forest")) {
			return context.getString(R.string.theme_name_forest);
		} else if (theme.equals("flower")) {
			return context.getString(R.string.theme_name_flower);
		} else if (theme.equals("morning")) {
			return context.getString(R.string.theme_name_morning);
		} else if (theme.equals("leaf")) {
			return context.getString(R.string.theme_name_leaf);
		} else if (theme.equals("coffee")) {
			return context.getString(R.string.theme_name_coffee);
		} else if (theme.equals("sea")) {
			return context.getString(R.string.theme_name_sea);
		} else if (theme.equals("lake")) {
			return context.getString(R.string.theme_name_lake);
		} else if (theme.equals("paris")) {
			return context.getString(R.string.theme_name_paris);
		} else if (theme.equals("raindrops")) {
			return context.getString(R.string.theme_name_raindrops);
		} else if (theme.equals("sky")) {
			return context.getString(R.string.theme_name_sky);
		} else if (theme.equals("hill")) {
			return context.getString(R.string.theme_name_hill);
		} else if (theme.equals("farm")) {
			return context.getString(R.string.theme_name_farm);
		} else if (theme.equals("fireworks")) {
			return context.getString(R.string.theme_name_fireworks);
		} else if (theme.equals("fruits")) {
			return context.getString(R.string.theme_name_fruits);
		} else if (theme.equals("snow")) {
			return context.getString(R.string.theme_name_snow);
		} else if (theme.equals("stars")) {
			return context.getString(R.string.theme_name_stars);
		} else if (theme.equals("light")) {
			return context.getString(R.string.theme_name_light);
		} else if (theme.equals("flight")) {
			return context.getString(R.string.theme_name_flight);
		} else if (theme.equals("pink")) {
			return context.getString(R.string.theme_name_pink);
		} else {
			return "default";
		}
	}

	// Returns null when the default theme is selected.
	public static String getThemeName(Context context) {
		SharedPreferences pref = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		// A missing key also yields "default", so a fresh install returns null here just as an
		// explicit default selection does.
		String theme = pref.getString("theme.name", "default");
		if (theme.equals("default")) return null;
		return theme;
	}

	/**
	 * Resolves a code to a drawable with independent if statements; the codes are distinct, so at
	 * most one assignment runs. Some drawable names differ from their codes, e.g. "sky" uses
	 * photo_bg_11_skyscraper while "flight" uses photo_bg_19_sky. "default" has no drawable here,
	 * so callers must not pass it; getThemeName returns null for that case.
	 */
	public static Bitmap loadThemeBitmap(Context context, String theme) {
		int resId = 0;
		if (theme.equals("night")) resId = R.drawable.photo_bg_01_night;
		if (theme.equals("forest")) resId = R.drawable.photo_bg_02_forest;
		if (theme.equals("flower")) resId = R.drawable.photo_bg_03_flower;
		if (theme.equals("morning")) resId = R.drawable.photo_bg_04_morning;
		if (theme.equals("leaf")) resId = R.drawable.photo_bg_05_leaf;
		if (theme.equals("coffee")) resId = R.drawable.photo_bg_06_coffee;
		if (theme.equals("sea")) resId = R.drawable.photo_bg_07_sea;
		if (theme.equals("lake")) resId = R.drawable.photo_bg_08_lake;
		if (theme.equals("paris")) resId = R.drawable.photo_bg_09_paris;
		if (theme.equals("raindrops")) resId = R.drawable.photo_bg_10_raindrops;
		if (theme.equals("sky")) resId = R.drawable.photo_bg_11_skyscraper;
		if (theme.equals("hill")) resId = R.drawable.photo_bg_12_house;
		if (theme.equals("farm")) resId = R.drawable.photo_bg_13_farm;
		if (theme.equals("fireworks")) resId = R.drawable.photo_bg_14_fireworks;
		if (theme.equals("fruits")) resId = R.drawable.photo_bg_15_fruits;
		if (theme.equals("snow")) resId = R.drawable.photo_bg_17_snow;
		if (theme.equals("stars")) resId = R.drawable.photo_bg_16_stars;
		if (theme.equals("light")) resId = R.drawable.photo_bg_18_light;
		if (theme.equals("flight")) resId = R.drawable.photo_bg_19_sky;
		if (theme.equals("pink")) resId = R.drawable.photo_bg_20_pink;

		// The custom image is read from the file path of the stored URI, so it depends on
		// "theme.custom.uri" having been saved as a file-path URI. BitmapFactory.decodeFile
		// returns null when the file cannot be decoded, and cropToScreen rejects a null bitmap.
		if (theme.equals("custom")) {
			SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			String uri = pref.getString("theme.custom.uri", null);
			return BitmapFactory.decodeFile(Uri.parse(uri).getPath());
		} else {
			// Android resource ids are never 0, so a zero resId means no code matched, including
			// "default" and any unknown code.
			if (resId == 0) {
				throw new IllegalArgumentException("Theme code not found: " + theme);
			}
			return BitmapFactory.decodeResource(context.getResources(), resId);
		}
	}

	/**
	 * Builds a fresh map of four colors keyed "head", "day", "time" and "line"; every branch,
	 * including the default, puts all four keys, so callers can read them without null checks.
	 * Example: applyAlphaInt(Color.WHITE, 0.8f) gives alpha (int)(255 × 0.8) = 204 = 0xCC, i.e.
	 * 0xCCFFFFFF.
	 */
	public static Map<String, Integer> getTextColors(Context context) {
		Map<String, Integer> colorMap = new HashMap<>();
		SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String theme = pref.getString("theme.name", "default");
		switch (theme) {
			case "night":
				colorMap.put("head", ViewHelper.applyAlphaInt(Color.WHITE, 0.8f));
				colorMap.put("day", ViewHelper.applyAlphaInt(Color.WHITE, 0.7f));
				colorMap.put("time", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				colorMap.put("line", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				break;
			case "sea":
				colorMap.put("head", ViewHelper.applyAlphaHex("#233139", 0.82f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#233139", 0.8f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#233139", 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#233139", 0.4f));
				break;
			case "leaf":
				colorMap.put("head", ViewHelper.applyAlphaInt(Color.WHITE, 0.95f));
				colorMap.put("day", ViewHelper.applyAlphaInt(Color.WHITE, 0.9f));
				colorMap.put("time", ViewHelper.applyAlphaInt(Color.WHITE, 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				break;
			case "coffee":
				colorMap.put("head", ViewHelper.applyAlphaInt(Color.WHITE, 0.95f));
				colorMap.put("day", ViewHelper.applyAlphaInt(Color.WHITE, 0.9f));
				colorMap.put("time", ViewHelper.applyAlphaInt(Color.WHITE, 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				break;
			// Custom photos have no fixed palette, so the "theme.dark.photo" flag picks white text
			// for a dark photo and black text otherwise; it defaults to false, giving black.
			case "custom":
				if (pref.getBoolean("theme.dark.photo", false)) {
					colorMap.put("head", ViewHelper.applyAlphaInt(Color.WHITE, 0.7f));
					colorMap.put("day", ViewHelper.applyAlphaInt(Color.WHITE, 0.9f));
					colorMap.put("time", ViewHelper.applyAlphaInt(Color.WHITE, 0.8f));
					colorMap.put("line", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				} else {
					colorMap.put("head", ViewHelper.applyAlphaInt(Color.BLACK, 0.7f));
					colorMap.put("day", ViewHelper.applyAlphaInt(Color.BLACK, 0.9f));
					colorMap.put("time", ViewHelper.applyAlphaInt(Color.BLACK, 0.8f));
					colorMap.put("line", ViewHelper.applyAlphaInt(Color.BLACK, 0.5f));
				}
				break;
			case "forest":
				colorMap.put("head", ViewHelper.applyAlphaInt(Color.WHITE, 0.9f));
				colorMap.put("day", ViewHelper.applyAlphaInt(Color.WHITE, 0.9f));
				colorMap.put("time", ViewHelper.applyAlphaInt(Color.WHITE, 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				break;
			case "flower":
				colorMap.put("head", ViewHelper.applyAlphaHex("#331026", 0.9f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#571840", 0.85f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#331026", 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#331026", 0.4f));
				break;
			case "morning":
				colorMap.put("head", ViewHelper.applyAlphaHex("#6e6d1b", 0.9f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#6e6d1b", 0.82f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#6e6d1b", 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#6e6d1b", 0.35f));
				break;
			case "paris":
				colorMap.put("head", ViewHelper.applyAlphaInt(Color.BLACK, 0.9f));
				colorMap.put("day", ViewHelper.applyAlphaInt(Color.BLACK, 0.8f));
				colorMap.put("time", ViewHelper.applyAlphaInt(Color.BLACK, 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaInt(Color.BLACK, 0.4f));
				break;
			case "fruits":
				colorMap.put("head", ViewHelper.applyAlphaHex("#8a3043", 0.8f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#8a3043", 0.8f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#8a3043", 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#8a3043", 0.3f));
				break;
			case "fireworks":
				colorMap.put("head", ViewHelper.applyAlphaHex("#ffe2b0", 0.5f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#ffe2b0", 0.45f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#ffe2b0", 0.25f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#ffe2b0", 0.17f));
				break;
			// These four codes fall through to one shared black palette.
			case "raindrops":
			case "sky":
			case "hill":
			case "farm":
				colorMap.put("head", ViewHelper.applyAlphaInt(Color.BLACK, 0.87f));
				colorMap.put("day", ViewHelper.applyAlphaInt(Color.BLACK, 0.78f));
				colorMap.put("time", ViewHelper.applyAlphaInt(Color.BLACK, 0.57f));
				colorMap.put("line", ViewHelper.applyAlphaInt(Color.BLACK, 0.3f));
				break;
			case "snow":
				colorMap.put("head", ViewHelper.applyAlphaHex("#2d4057", 0.9f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#2d4057", 0.78f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#2d4057", 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#2d4057", 0.4f));
				break;
			case "stars":
				colorMap.put("head", ViewHelper.applyAlphaInt(Color.WHITE, 0.8f));
				colorMap.put("day", ViewHelper.applyAlphaInt(Color.WHITE, 0.7f));
				colorMap.put("time", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				colorMap.put("line", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				break;
			case "light":
				colorMap.put("head", ViewHelper.applyAlphaInt(Color.WHITE, 0.9f));
				colorMap.put("day", ViewHelper.applyAlphaInt(Color.WHITE, 0.8f));
				colorMap.put("time", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				colorMap.put("line", ViewHelper.applyAlphaInt(Color.WHITE, 0.4f));
				break;
			case "flight":
				colorMap.put("head", ViewHelper.applyAlphaHex("#cdd3d3", 0.9f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#d1d6d6", 0.7f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#bdc8c9", 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#bdc8c9", 0.4f));
				break;
			case "lake":
				colorMap.put("head", ViewHelper.applyAlphaHex("#201f21", 0.82f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#201f21", 0.8f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#201f21", 0.6f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#201f21", 0.4f));
				break;
			case "pink":
				colorMap.put("head", ViewHelper.applyAlphaHex("#b76767", 0.9f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#b76767", 0.7f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#b76767", 0.5f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#b76767", 0.3f));
				break;
			// Reached by "default" and by any unknown code; alpha 1.0 gives 255, so these colors
			// are fully opaque.
			default:
				colorMap.put("head", ViewHelper.applyAlphaHex("#4b4b48", 1.0f));
				colorMap.put("day", ViewHelper.applyAlphaHex("#52524e", 1.0f));
				colorMap.put("time", ViewHelper.applyAlphaHex("#797872", 1.0f));
				colorMap.put("line", ViewHelper.applyAlphaHex("#c9c8c3", 1.0f));
				break;
		}
		return colorMap;
	}

	/**
	 * Returns one tint color for the current theme, read fresh from preferences like
	 * getTextColors. Its per-theme values do not always match the "head" text color, e.g. "lake"
	 * tints white while its text is #201f21, so the two tables must be edited separately.
	 */
	public static int getTintColor(Context context) {
		int color;
		SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String theme = pref.getString("theme.name", "default");
		switch (theme) {
			case "night":
				color = ViewHelper.applyAlphaInt(Color.WHITE, 0.8f);
				break;
			case "forest":
				color = ViewHelper.applyAlphaInt(Color.WHITE, 0.9f);
				break;
			case "flower":
				color = ViewHelper.applyAlphaHex("#331026", 0.9f);
				break;
			case "morning":
				color = ViewHelper.applyAlphaHex("#3e3632", 0.9f);
				break;
			case "leaf":
				color = ViewHelper.applyAlphaInt(Color.WHITE, 0.95f);
				break;
			case "coffee":
				color = ViewHelper.applyAlphaInt(Color.WHITE, 0.95f);
				break;
			case "sea":
				color = ViewHelper.applyAlphaHex("#233139", 0.9f);
				break;
			case "lake":
				color = ViewHelper.applyAlphaInt(Color.WHITE, 0.9f);
				break;
			case "paris":
				color = ViewHelper.applyAlphaInt(Color.BLACK, 0.9f);
				break;
			case "fireworks":
				color = ViewHelper.applyAlphaHex("#ffe2b0", 0.9f);
				break;
			case "fruits":
				color = ViewHelper.applyAlphaHex("#4f3238", 0.9f);
				break;
			case "raindrops":
				color = ViewHelper.applyAlphaInt(Color.BLACK, 0.95f);
				break;
			case "sky":
			case "hill":
				color = ViewHelper.applyAlphaInt(Color.BLACK, 0.9f);
				break;
			case "farm":
				color = ViewHelper.applyAlphaInt(Color.WHITE, 0.9f);
				break;
			// Same dark-photo switch as in getTextColors, at 0.95 alpha: (int)(255 × 0.95) = 242.
			case "custom":
				if (pref.getBoolean("theme.dark.photo", false)) {
					color = ViewHelper.applyAlphaInt(Color.WHITE, 0.95f);
				} else {
					color = ViewHelper.applyAlphaInt(Color.BLACK, 0.95f);
				}
				break;
			case "snow":
				color = ViewHelper.applyAlphaHex("#333f4c", 0.9f);
				break;
			case "stars":
				color = ViewHelper.applyAlphaInt(Color.WHITE, 0.8f);
				break;
			case "light":
				color = ViewHelper.applyAlphaInt(Color.WHITE, 0.85f);
				break;
			case "flight":
				color = ViewHelper.applyAlphaInt(Color.BLACK, 0.8f);
				break;
			case "pink":
				color = ViewHelper.applyAlphaHex("#b76767", 0.95f);
				break;
			default:
				// Covers "default" and unknown codes: alpha (int)(255 × 0.93) = 237, so the result
				// is 0xED1F1F1F.
				color = ViewHelper.applyAlphaHex("#1f1f1f", 0.93f);
		}
		return color;
	}

	// Returns null for the default theme.
	public static Map<String, Integer> getDayNumberColors(Context context) {
		// Starts as null and only a matching case allocates a map, so "default" and any unknown
		// code return null; each non-null map holds exactly the keys "normal" and "sunday".
		Map<String, Integer> colorMap = null;
		SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		String theme = pref.getString("theme.name", "default");
		switch (theme) {
			case "night":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.5f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#ee4c51", 0.7f));
				break;
			case "forest":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.8f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#9c161a", 0.7f));
				break;
			case "morning":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#e9edc2", 0.7f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#ae4312", 0.75f));
				break;
			case "leaf":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.8f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#9f3627", 0.85f));
				break;
			case "flower":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffced3", 0.7f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#c22c49", 0.75f));
				break;
			case "coffee":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.55f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#92331f", 0.7f));
				break;
			case "sea":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.42f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#a34633", 0.75f));
				break;
			case "lake":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.5f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#a34633", 0.75f));
				break;
			case "paris":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.5f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#ca5b43", 0.8f));
				break;
			case "raindrops":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.7f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#c65139", 0.8f));
				break;
			case "sky":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.5f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#c65139", 0.7f));
				break;
			case "hill":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.7f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#963c32", 0.8f));
				break;
			case "farm":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.7f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#843027", 0.8f));
				break;
			case "fireworks":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#fff6e2", 0.7f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#e25242", 0.8f));
				break;
			case "fruits":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#fff6e2", 0.8f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#9e4152", 0.8f));
				break;
			case "snow":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#2d4057", 0.55f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#ae4d3a", 0.7f));
				break;
			case "stars":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaInt(Color.WHITE, 0.5f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#d43b1d", 0.7f));
				break;
			case "light":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.65f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#ae4d3a", 0.8f));
				break;
			case "flight":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.6f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#ae4d3a", 0.75f));
				break;
			case "pink":
				colorMap = new HashMap<>();
				colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.85f));
				colorMap.put("sunday", ViewHelper.applyAlphaHex("#ae4d3a", 0.85f));
				break;
			case "custom":
				colorMap = new HashMap<>();
				// The dark-photo flag only changes "normal" (white vs. black); "sunday" is the
				// same red in both branches.
				if (pref.getBoolean("theme.dark.photo", false)) {
					colorMap.put("normal", ViewHelper.applyAlphaHex("#ffffff", 0.8f));
					colorMap.put("sunday", ViewHelper.applyAlphaHex("#983332", 0.95f));
				} else {
					colorMap.put("normal", ViewHelper.applyAlphaHex("#000000", 0.8f));
					colorMap.put("sunday", ViewHelper.applyAlphaHex("#983332", 0.95f));
				}
				break;
		}
		return colorMap;
	}

	// Center-crops the bitmap to the screen's aspect ratio and scales it to screen size; recycles the source.
	public static Bitmap cropToScreen(Context context, Bitmap bitmap) {
		// Explicit check up front, since loadThemeBitmap can return null for an undecodable custom
		// file and the ratio code below would otherwise fail less clearly.
		if (bitmap == null) {
			throw new NullPointerException("source bitmap cannot be null");
		}

		// Uses the display metrics at call time, so the target size follows the current
		// orientation.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final int deviceWidth = metrics.widthPixels;
		final int deviceHeight = metrics.heightPixels;

		// Example with a 1080×1920 display: deviceRatio = 0.5625. The float cast keeps the
		// fraction; integer division would give 0.
		float deviceRatio = (float) deviceWidth / deviceHeight;
		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();
		float bitmapRatio = (float) bitmapWidth / bitmapHeight;

		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		// The output is always exactly display-sized and ARGB_8888, regardless of the source
		// config.
		Bitmap target = Bitmap.createBitmap(deviceWidth, deviceHeight, config);
		Canvas canvas = new Canvas(target);
		// Source is wider than the screen, so equal strips are cut from left and right. Example: a
		// 2000×2000 bitmap has ratio 1.0 > 0.5625, margin = (2000 − 2000 × 0.5625) / 2 = 437.5 →
		// 437, and columns 437..1563 are scaled to 1080×1920.
		if (bitmapRatio > deviceRatio) {
			int margin = (int) ((bitmapWidth - bitmapHeight * deviceRatio) / 2);
			canvas.drawBitmap(bitmap, new Rect(margin, 0, bitmapWidth - margin, bitmapHeight),
					new Rect(0, 0, deviceWidth, deviceHeight), null);
		} else if (bitmapRatio < deviceRatio) {
			int margin = (int) ((bitmapHeight - bitmapWidth / deviceRatio) / 2);
			canvas.drawBitmap(bitmap, new Rect(0, margin, bitmapWidth, bitmapHeight - margin),
					new Rect(0, 0, deviceWidth, deviceHeight), null);
		} else {
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmapWidth, bitmapHeight), new Rect(
					0, 0, deviceWidth, deviceHeight), null);
		}

		// Recycling must come after drawing; the caller's bitmap is unusable after this call and
		// only the returned target remains valid.
		bitmap.recycle();
		return target;
	}

}

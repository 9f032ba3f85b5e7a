/*
 * Static helpers for custom layout passes that measure children with AT_MOST limits and place them
 * by their measured size, plus ARGB builders that turn a 0–1 alpha fraction into an alpha byte.
 * One shared static scale factor backs scaleValue and must be set through setScale first; until
 * then it is 0, so scaleValue returns 0. findFirstTextView does a depth-first search of a view
 * tree.
 */
package net.rentebex.daygram.util;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ViewHelper {

	/**
	 * Shared by all callers; stays 0f until setScale is called.
	 */
	private static float scale;

	public static int textColorDark = Color.parseColor("#343433");
	public static int accentColor = Color.parseColor("#a84545");

	/**
	 * AT_MOST caps the child at width and height.
	 */
	public static void measureAtMost(View child, int width, int height) {
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
		child.measure(widthSpec, heightSpec);
	}

	/**
	 * Uses measured size, so the child must be measured first, e.g. with measureAtMost.
	 */
	public static void layoutTopLeft(View child, int left, int top) {
		int right = left + child.getMeasuredWidth();
		int bottom = top + child.getMeasuredHeight();
		child.layout(left, top, right, bottom);
	}

	/**
	 * Only the top is computed; the child is centered inside a band of the given height that
	 * starts at y = 0.
	 */
	public static void layoutVerticallyCentered(View child, int left, int height) {
		int top = getVerticalCenterOffset(height, child);
		int right = left + child.getMeasuredWidth();
		int bottom = top + child.getMeasuredHeight();
		child.layout(left, top, right, bottom);
	}

	/**
	 * Integer division truncates toward zero, so odd slack leaves the extra pixel on the right or
	 * bottom; a child larger than the bounds gets a negative left or top.
	 */
	public static void layoutCentered(View child, int width, int height) {
		int left = (width - child.getMeasuredWidth()) / 2;
		int top = (height - child.getMeasuredHeight()) / 2;
		int right = left + child.getMeasuredWidth();
		int bottom = top + child.getMeasuredHeight();
		child.layout(left, top, right, bottom);
	}

	public static int getVerticalCenterOffset(int height, View view) {
		// Example: height 101 and child 50 give 25.5, truncated to 25.
		return (int) ((height - view.getMeasuredHeight()) / 2f);
	}

	public static int parseHexWithAlpha(String hex, float alpha) {
		int rgb = Color.parseColor(hex);
		// Any alpha in the hex string is dropped and replaced. Example: alpha 0.5 gives (int)
		// 127.5 = 127 (0x7F), not 128.
		return Color.argb((int) (255f * alpha), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
	}

	public static int applyAlpha(int color, float alpha) {
		return Color.argb((int) (255f * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}

	public static int applyAlphaInt(int color, float alpha) {
		return applyAlpha(color, alpha);
	}

	public static int applyAlphaHex(String hex, float alpha) {
		return parseHexWithAlpha(hex, alpha);
	}

	/**
	 * The cast truncates toward zero, e.g. 10 × 1.5 gives 15 but 3 × 1.5 gives 4.
	 */
	public static int scaleValue(double value) {
		return (int) (value * scale);
	}

	public static void setScale(float scale) {
		ViewHelper.scale = scale;
	}

	/**
	 * Pre-order depth-first search in child order; returns null when the root itself is not a
	 * ViewGroup, even if it is a TextView. Subclasses such as Button and EditText also match.
	 */
	public static TextView findFirstTextView(View view) {
		if (!(view instanceof ViewGroup)) return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView){
				return (TextView) child;
			} else if (child instanceof ViewGroup) {
				TextView found = findFirstTextView(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static FrameLayout.LayoutParams createMatchParentParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

}

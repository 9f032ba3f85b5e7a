/*
 * A horizontally scrolling bar of twelve month buttons for one year; when that year is the current
 * one, months from the current month onward are greyed and disabled. The constructor builds the
 * buttons inside an AutoScrollLayout bound to this view. Each button's tag holds its 1-based
 * month, which the shared click listener passes to the MonthChooseListener if one is set.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.rentebex.daygram.R;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.ViewHelper;

public class MonthScrollView extends HorizontalScrollView {
	private final int year;
	private MonthChooseListener monthChooseListener;
	
	/* Notified with the 1-based month of a tapped button */
	interface MonthChooseListener {
		void onMonthChosen(int month);
	}
	
	public MonthScrollView(Context context, int year) {
		super(context);
		this.year = year;
		buildButtons(context);
	}
	
	public MonthChooseListener getMonthChooseListener() {
		return monthChooseListener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width is whatever the parent offered; the height is always
		// ColorPalette.monthBarHeight, whatever the content needs.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ColorPalette.monthBarHeight);
	}
	
	public void setMonthChooseListener(MonthChooseListener listener) {
		this.monthChooseListener = listener;
	}
	
	/**
	 * The array is 0-based while the tags are 1-based, so setSelectedMonth(0) selects the January
	 * button. Other buttons are never deselected here, and an index outside 0 to 11 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setSelectedMonth(int month) {
		monthButtons[month].setSelected(true);
	}
	
	private ImageButton[] monthButtons;
	
	private void buildButtons(Context context) {
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setSmoothScrollingEnabled(true);
		setBackgroundColor(ColorPalette.backgroundColor);
		int[] buttonIds = {
			R.drawable.month_1_button,
			R.drawable.month_2_button,
			R.drawable.month_3_button,
			R.drawable.month_4_button,
			R.drawable.month_5_button,
			R.drawable.month_6_button,
			R.drawable.month_7_button,
			R.drawable.month_8_button,
			R.drawable.month_9_button,
			R.drawable.month_10_button,
			R.drawable.month_11_button,
			R.drawable.month_12_button
		};
		// maxMonth is the first disabled month. For example, if AppUtils.getMonth() returns 4 in
		// the shown year, maxMonth is 5 and months 5 to 12 are disabled; for any other year, 13
		// disables none.
		int maxMonth = AppUtils.getYear() == year ? AppUtils.getMonth() + 1 : 13;
		AutoScrollLayout scrollLayout = new AutoScrollLayout(context);
		scrollLayout.setScrollDelta(ViewHelper.scaleValue(80));
		scrollLayout.setScrollView(this);
		OnClickListener clickListener = new OnClickListener() {
			@Override public void onClick(View v) {
				// The tag set in the loop is an autoboxed Integer, so this cast holds for every
				// button.
				Integer tag = (Integer) v.getTag();
				if (monthChooseListener != null) {
					monthChooseListener.onMonthChosen(tag);
				}
			}
		};
		monthButtons = new ImageButton[buttonIds.length];
		for (int i = 0, m = 1; i < buttonIds.length; i++, m++) {
			int buttonImg = buttonIds[i];
			ImageButton img = new ImageButton(context);
			img.setBackgroundResource(0);
			img.setImageResource(buttonImg);
			img.setPadding(0, 0, 0, 0);
			img.setOnClickListener(clickListener);
			img.setTag(m);
			if (m >= maxMonth) {
				img.setEnabled(false);
				// View.setAlpha is not available before Honeycomb, so a zero-length AlphaAnimation
				// with fillAfter holds the 40% opacity there instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					AlphaAnimation alpha = new AlphaAnimation(0.4f, 0.4f);
					alpha.setDuration(0);
					alpha.setFillAfter(true);
					img.startAnimation(alpha);
				} else {
					img.setAlpha(.40f);
				}
			}
			monthButtons[i] = img;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Margins are 11 scaled pixels at both outer ends, 4 between neighbouring buttons and
			// 4 at the top.
			int startMargin = i == 0 ? ViewHelper.scaleValue(11) :
				ViewHelper.scaleValue(4);
			int endMargin = i == (buttonIds.length - 1) ? ViewHelper.scaleValue(11) : 0;
			params.setMargins(startMargin, ViewHelper.scaleValue(4), endMargin, 0);
			scrollLayout.addView(img, params);
		}
		addView(scrollLayout);
	}
}

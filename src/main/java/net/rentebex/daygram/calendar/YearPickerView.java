/*
 * Offers a horizontally scrolling row of year buttons, from 2010 to the current year, inside an
 * AutoScrollLayout given this view and a 60-unit scroll delta. The year passed to the constructor
 * is drawn at full colour through the selected state, and the rest at 55% alpha. A tap reads the
 * year back from the button's tag and hands it to the YearChooseListener, if one is set.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.rentebex.daygram.App;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.ViewHelper;

/**
 * Year picker view
 */
public class YearPickerView extends HorizontalScrollView implements View.OnClickListener {
    private int selectedYear;

    interface YearChooseListener {
        public void onYearChosen(int year);
    }

    private YearChooseListener yearListener;

    public YearPickerView(Context context, int selectedYear) {
        super(context);

        this.selectedYear = selectedYear;
        buildYearButtons(context);
    }

    private void buildYearButtons(Context context) {
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setBackgroundColor(ColorPalette.headerColor);

        // add layout
        AutoScrollLayout layout = new AutoScrollLayout(context);
        layout.setScrollDelta(ViewHelper.scaleValue(60));
        layout.setScrollView(this);

        // create two state color list
        int[] selectedState = new int[1];
        selectedState[0] = android.R.attr.state_selected;
        int[] unselectedState = new int[1];
        // A negative attribute means the state is absent; ColorStateList uses the first spec that
        // matches, so selected comes before unselected.
        unselectedState[0] = -android.R.attr.state_selected;

        int[] stateColors = new int[2];
        stateColors[0] = ColorPalette.headerTextColor;
        stateColors[1] = ViewHelper.applyAlpha(ColorPalette.headerTextColor, 0.55f);

        ColorStateList stateList = new ColorStateList(new int[][]{selectedState, unselectedState}, stateColors);

        // add buttons for year
        List<Button> buttonList = new ArrayList<Button>();
        // One button per year, the current year included; a selected year outside this range
        // leaves no button marked.
        for (int year = 2010; year <= AppUtils.getYear(); year++) {
            Button button = new Button(context);
            button.setBackgroundResource(0);

            button.setMinWidth(0);
            button.setMinHeight(0);
            button.setMinimumWidth(0);
            button.setMinimumHeight(0);

            button.setPadding(0, 0, 0, 0);

            button.setText(String.valueOf(year));
            button.setTextColor(stateList);
            button.setTypeface(App.getSansTypeface());
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.5f);
            button.setOnClickListener(this);
            // The tag is how onClick recovers the year.
            button.setTag(new Integer(year));

            // mark the currently selected year
            if (year == selectedYear)
                button.setSelected(true);

            // set margin of button
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first button gets an 18-unit left margin and the last a 24-unit right margin, so
            // the row has wider ends; inner gaps are 14 + 4 = 18 units.
            int left = ViewHelper.scaleValue(year == 2010 ? 18 : 4);
            int top = ViewHelper.scaleValue(22) + 1;
            int right = ViewHelper.scaleValue(year == AppUtils.getYear() ? 24 : 14);

            params.setMargins(left, top, right, 0);

            layout.addView(button, params);

            buttonList.add(button);
        }
        addView(layout);
    }

    @Override
    public void onClick(View view) {
        Button button = (Button) view;
        Integer year = (Integer) button.getTag();

        // Without a listener, taps do nothing.
        if (yearListener != null)
            yearListener.onYearChosen(year.intValue());
    }

    public void setYearChooseListener(YearChooseListener listener) {
        yearListener = listener;
    }
}

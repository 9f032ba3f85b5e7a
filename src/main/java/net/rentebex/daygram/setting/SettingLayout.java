package net.rentebex.daygram.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import net.rentebex.daygram.App;
import net.rentebex.daygram.R;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.DropboxSync;
import net.rentebex.daygram.util.ViewHelper;

public class SettingLayout extends ViewGroup {
    private ImageButton backButton;
    private TextView copyrightText;
    private ScrollView scrollView;
    private SettingsView content;
    
    public SettingLayout(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, and this call turns it back on so the rule gets
        // drawn.
        setWillNotDraw(false);
        initViews(context);
        setBackgroundColor(ColorPalette.backgroundColor);
    }
    
    private void goBack() {
        ((Activity) getContext()).finish();
    }
    
    public void resume() {
        // Resuming makes the settings content check the purchase state again.
        content.checkPurchase();
    }
    
    public void refresh() {
        content.refreshFromPreferences();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#6a6a6a"));
        paint.setStyle(Paint.Style.FILL);
        
        // A 1-unit-tall line, inset 15.5 units on each side, drawn 72 to 73 units above the
        // bottom. It sits just under the scroll view, which ends 73.5 units above the bottom.
        canvas.drawRect(ViewHelper.scaleValue(15.5), getHeight() - ViewHelper.scaleValue(73), getWidth() - ViewHelper.scaleValue(15.5), getHeight() - ViewHelper.scaleValue(72), paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int totalWidth = getWidth();
        int totalHeight = getHeight();
        
        // The scroll view is given an exact size: the width minus the 12-unit left inset, and the
        // height minus the 16-unit top margin and the 73.5-unit footer.
        scrollView.measure(
                MeasureSpec.makeMeasureSpec(totalWidth - ViewHelper.scaleValue(12), MeasureSpec.EXACTLY), 
                MeasureSpec.makeMeasureSpec(totalHeight - ViewHelper.scaleValue(16) - ViewHelper.scaleValue(73.5), MeasureSpec.EXACTLY));
        // The right edge is the full width, so only the left side is inset.
        scrollView.layout(
                ViewHelper.scaleValue(12), 
                ViewHelper.scaleValue(16), 
                totalWidth, 
                totalHeight - ViewHelper.scaleValue(73.5));
        
        backButton.measure(
                MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.AT_MOST), 
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.AT_MOST));
        // Anchors the back button 10 units from the right edge and 13 units from the bottom.
        int offsetX = totalWidth - backButton.getMeasuredWidth() - ViewHelper.scaleValue(10);
        int offsetY = totalHeight - backButton.getMeasuredHeight() - ViewHelper.scaleValue(13);
        ViewHelper.layoutTopLeft(backButton, offsetX, offsetY);
        
        copyrightText.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.AT_MOST));
        int copyrightOffsetY = totalHeight - copyrightText.getMeasuredHeight() - ViewHelper.scaleValue(30);
        ViewHelper.layoutTopLeft(copyrightText, ViewHelper.scaleValue(20), copyrightOffsetY);
    }

    public void setDropboxHelper(DropboxSync helper) {
        content.setDropboxHelper(helper);
    }

    private void initViews(Context context) {
        backButton = new ImageButton(context);
        // Clearing the background resource leaves only the image visible.
        backButton.setBackgroundResource(0);
        backButton.setPadding(0, 0, 0, 0);
        backButton.setImageResource(R.drawable.button_setting);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        addView(backButton);
        
        copyrightText = new TextView(context);
        copyrightText.setTypeface(App.getAvenirTypeface());
        copyrightText.setText("Copyright © 2020 Example Studio");
        copyrightText.setTextColor(Color.parseColor("#b9b6a8"));
        copyrightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        addView(copyrightText);
        
        scrollView = new ScrollView(context);
        scrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        addView(scrollView);

        // content is created here, in the constructor, so the forwarding methods above can use it
        // at any time after construction.
        content = new SettingsView(context);
        scrollView.addView(content);
    }
    
    public void pause() {
        // Pausing closes any progress indicator the settings content is showing.
        content.dismissProgress();
    }
}

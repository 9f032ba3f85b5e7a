/*
 * Shows a promotion screen for a custom photo theme, with an Unlock button that starts an in-app
 * purchase. onCreate builds a BillingHelper, starts its setup, and gives the same helper to
 * PromoteThemeView. Pressing the button launches the purchase flow for "theme.custom.photo".
 * onActivityResult offers results to the helper first. When the purchase succeeds, or the response
 * is 7, the activity sets RESULT_OK and finishes. onDestroy disposes of the helper.
 */
package net.rentebex.daygram.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.rentebex.daygram.BaseActivity;
import net.rentebex.daygram.R;
import net.rentebex.daygram.error.BillingHelper;
import net.rentebex.daygram.error.BillingInfo;
import net.rentebex.daygram.error.BillingResult;
import net.rentebex.daygram.util.AppUtils;

public class PromoteThemeActivity extends BaseActivity {
    static class PromoteThemeView extends ViewGroup {
        /**
         * The height is in dp and is multiplied by density wherever it is used. It is static and
         * not final, so it is shared by every instance.
         */
        static float bottomBarHeight = 65;
        
        private Bitmap themeBitmap;
        private Paint paint;
        
        private final Activity activity;
        private final BillingHelper billingHelper;
        private final Button unlockButton;
        private final int backgroundColor;
        private final int textColor;
        /**
         * The bitmap's width divided by its height. onDraw uses it to keep the image's proportions
         * when scaling it.
         */
        private final float aspectRatio;
        private final float density;
        
        private TextView titleView;
        
        public PromoteThemeView(Context context, BillingHelper helper) {
            super(context);
            
            // The constructor requires an Activity as the context, because the cast fails for any
            // other Context.
            this.activity = (Activity) context;
            this.billingHelper = helper;
            
            this.backgroundColor = Color.parseColor("#3d3a38");
            this.textColor = Color.parseColor("#f1f1ec");
            
            setBackgroundColor(backgroundColor);
            
            // The bitmap is decoded once here and reused by every onDraw.
            this.themeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.promote_theme);
            
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            aspectRatio = (float) themeBitmap.getWidth() / (float) themeBitmap.getHeight();
            density = getResources().getDisplayMetrics().density;
            
            setWillNotDraw(false);
            
            titleView = new TextView(context);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            titleView.setTextColor(textColor);
            titleView.setText(R.string.theme_custom_title);
            
            addView(titleView);
            
            this.unlockButton = new Button(context);
            this.unlockButton.setBackgroundColor(backgroundColor);
            this.unlockButton.setTextColor(textColor);
            this.unlockButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            this.unlockButton.setText("Unlock");
            // The 40 dp of side padding is converted to pixels. For example, density 2 gives 80 px
            // on each side.
            this.unlockButton.setPadding((int) (40 * density), 0, (int) (40 * density), 0);
            this.unlockButton.setBackgroundResource(R.drawable.button_round);
            this.unlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase();
                }
            });
            
            addView(unlockButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            // The image spans 71.5% of the view's width, and its height comes from the aspect
            // ratio. For example, a width of 1000 and a ratio of 0.5 give 715 × 1430, centred both
            // ways.
            float width = getWidth() * 0.715f;
            float height = width / aspectRatio;
            
            RectF rectF = new RectF();
            rectF.top = (getHeight() - height) / 2;
            rectF.left = (getWidth() - width) / 2;
            rectF.right = rectF.left + width;
            rectF.bottom = rectF.top + height; 
            
            // A null source rect draws the whole bitmap, scaled into rectF.
            canvas.drawBitmap(themeBitmap, null, rectF, paint);
            
            paint.setColor(textColor);
            // The bottom bar is filled with textColor and spans the full width. It reaches
            // bottomBarHeight dp up from the bottom, and the Unlock button is placed inside it.
            canvas.drawRect(0, getHeight() - bottomBarHeight * density, getWidth(), getHeight(), paint);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int totalHeight = getHeight();
            
            // The title is centred horizontally. Its top is a fixed 50 raw pixels, not scaled by
            // density.
            titleView.layout((getWidth() - titleView.getMeasuredWidth()) / 2, 50, (getWidth() - titleView.getMeasuredWidth()) / 2 + titleView.getMeasuredWidth(), 50 + titleView.getMeasuredHeight());
            
            // Centres the button vertically in the bottom bar. For example, density 2 gives a 130
            // px bar; a 96 px button then gets an offset of 17, so its top sits at height − 130 +
            // 17.
            int offset = ((int) (bottomBarHeight * density) - unlockButton.getMeasuredHeight()) / 2;
            unlockButton.layout((getWidth() - unlockButton.getMeasuredWidth()) / 2, totalHeight - (int) (bottomBarHeight * density) + offset, 
                    (getWidth() - unlockButton.getMeasuredWidth()) / 2 + unlockButton.getMeasuredWidth(), totalHeight - (int) (bottomBarHeight * density) + offset + unlockButton.getMeasuredHeight());
            
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // super sets this view's own size from the specs. Each child is then measured AT_MOST
            // the full size, so it takes only the space its content needs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            
            titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            unlockButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        
        private void purchase() {
            // The button is disabled to block repeated taps while the flow runs. It is enabled
            // again when the purchase listener runs.
            unlockButton.setEnabled(false);
            
            try {
                // Launches the flow from this view's Activity context with request code 10001. The
                // result then comes back through the activity's onActivityResult.
                this.billingHelper.launchPurchaseFlow((Activity) getContext(), "theme.custom.photo", 10001, 
                        new BillingHelper.OnPurchaseFinishedListener() {
                            @Override
                            public void onPurchaseFinished(BillingResult result, BillingInfo info) {
                                unlockButton.setEnabled(true);
                                // response code 7 also counts as unlocked
                                if (result.getResponse() == 7) {
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                    return;
                                }
                                
                                System.out.println("onIabPurchaseFinished: result=" + result + ", info=" + info);
                                // On any other outcome the screen stays open and the button is
                                // enabled again.
                                if (result.isSuccess()) {
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            }
                });
            } catch (BillingHelper.BillingException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The helper is null until onCreate, and onDestroy sets it back to null.
     */
    private BillingHelper billingHelper = null;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the result first. Only results it does not handle go to the default
        // handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.billingHelper = new BillingHelper(this, AppUtils.decodeGzipBase64());
        // Setup is started before the view is built. The same helper instance then serves
        // purchase() in PromoteThemeView.
        this.billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                result.isSuccess();
            }
        });
        
        setContentView(new PromoteThemeView(this, billingHelper));
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and the reset below let dispose run at most once. Its exceptions are only
        // printed, so onDestroy still completes.
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (BillingHelper.BillingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            billingHelper = null;
        }
    }
}

/*
 * Hosts the settings screen, a SettingLayout wired to a DropboxSync helper. onResume reloads the
 * saved Dropbox token, then resumes and refreshes the layout; onPause dismisses the layout's
 * progress first. onActivityResult runs the custom-background chain. A request-20202 result calls
 * AppUtils.pickImage, and a photo from request 29 or 233 opens a crop screen. The cropped image's
 * uri is stored as the "custom" theme in the "settings" preferences.
 */
package net.rentebex.daygram.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

import me.iwf.photopicker.PhotoPickerActivity;

import net.rentebex.daygram.BaseActivity;
import net.rentebex.daygram.util.AppUtils;
import net.rentebex.daygram.util.DropboxSync;
import net.rentebex.daygram.util.Marker;

public class SettingActivity extends BaseActivity implements Marker {
    private SettingLayout settingLayout;
    private DropboxSync dropboxHelper;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // This check comes before the null-intent return, so it works even when the result carries
        // no data.
        if (resultCode == Activity.RESULT_OK && requestCode == 20202) {
            AppUtils.pickImage(this);
        }
        
        // Every branch below reads from the intent.
        if (intent == null)
            return;
        
        // photo picked from the system picker
        if (resultCode == Activity.RESULT_OK && requestCode == 29) {
            CropImage.ActivityBuilder builder = CropImage.activity(intent.getData());
            builder.setAutoZoomEnabled(false);
            builder.setAllowRotation(false);
            builder.setAllowFlipping(false);
            // The crop ratio is fixed to the screen's pixel width to height. For example, a 1080 ×
            // 1920 screen gives a 9:16 crop box.
            builder.setAspectRatio(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            builder.setFixAspectRatio(true);
            builder.setGuidelines(CropImageView.Guidelines.ON);
            builder.start(this);
        }
        
        // photo picked from the in-app picker
        if (resultCode == Activity.RESULT_OK && requestCode == 233) {
            List<String> photos = intent.getStringArrayListExtra(PhotoPickerActivity.KEY_SELECTED_PHOTOS);
            // Only the first selected path is used.
            String path = photos.get(0);
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            CropImage.ActivityBuilder builder = CropImage.activity(uri);
            builder.setAutoZoomEnabled(false);
            builder.setAllowRotation(false);
            builder.setAllowFlipping(false);
            builder.setAspectRatio(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            builder.setFixAspectRatio(true);
            builder.setGuidelines(CropImageView.Guidelines.ON);
            builder.start(this);
        }
        
        // cropped image returned
        if (resultCode == Activity.RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                // apply updates the in-memory preferences at once. The refreshFromPreferences call
                // that onResume makes after this result therefore sees the new theme.
                getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putString("theme.name", "custom")
                .putString("theme.custom.uri", resultUri.toString())
                .apply();
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created first so it can be handed to the layout before the layout is
        // shown.
        dropboxHelper = new DropboxSync(this);
        settingLayout = new SettingLayout(this);
        settingLayout.setDropboxHelper(dropboxHelper);
        setContentView(settingLayout);
        KProgressHUD progressHud = KProgressHUD.create(this);

        progressHud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        progressHud.setAnimationSpeed(2);
        progressHud.setDimAmount(0.5f);
    }

    @Override
    protected void onPause() {
        // The layout is paused before super.onPause.
        settingLayout.pause();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The token is reloaded before resume and refresh, so the layout reads the current Dropbox
        // state.
        dropboxHelper.loadSavedToken();
        settingLayout.resume();
        settingLayout.refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}

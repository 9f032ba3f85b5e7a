// Stand-in for an image-cropping library's crop screen. It shows no UI: in onCreate it decodes
// the image at the intent's Uri, cuts out the largest centred rectangle of the asked aspect ratio
// when a fixed ratio was asked, writes the result (PNG when the image has alpha, else JPEG) to a
// new file in the cache directory and finishes with RESULT_OK and that file's Uri. A source it
// cannot read or decode finishes with RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent request = getIntent();
        Uri source = request.getData();
        Uri result = null;
        if (source != null) {
            result = crop(source,
                    request.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_X, 1),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
        }

        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.setData(result);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private Uri crop(Uri source, boolean fixAspect, int aspectX, int aspectY) {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            bitmap = null;
        }
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }

        Bitmap cropped = bitmap;
        if (fixAspect && aspectX > 0 && aspectY > 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int cropWidth;
            int cropHeight;
            if ((long) width * aspectY > (long) height * aspectX) {
                // wider than asked: keep the full height
                cropHeight = height;
                cropWidth = (int) Math.max(1, Math.min(width, Math.round((double) height * aspectX / aspectY)));
            } else {
                // taller than (or exactly) asked: keep the full width
                cropWidth = width;
                cropHeight = (int) Math.max(1, Math.min(height, Math.round((double) width * aspectY / aspectX)));
            }
            if (cropWidth != width || cropHeight != height) {
                cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                        cropWidth, cropHeight);
            }
        }

        boolean png = cropped.hasAlpha();
        File out = new File(getCacheDir(),
                "cropped_" + System.currentTimeMillis() + "_" + System.nanoTime() + (png ? ".png" : ".jpg"));
        try (OutputStream stream = new FileOutputStream(out)) {
            if (!cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, stream)) {
                out.delete();
                return null;
            }
        } catch (IOException e) {
            out.delete();
            return null;
        }
        return Uri.fromFile(out);
    }
}

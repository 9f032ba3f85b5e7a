package net.rentebex.daygram.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import me.iwf.photopicker.PhotoPickerActivity;

import net.rentebex.daygram.App;

/**
 * Date helpers (months are 1-based, as in DiaryItem), text search and file helpers.
 */
public class AppUtils {

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar.DAY_OF_WEEK of the date: 1 is Sunday, 7 is Saturday.
     */
    public static int getDayOfWeek(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public static int getDaysInMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Case-insensitive count of key in text. Returns {count, index of the first match}, the index
     * being -1 when there is none.
     */
    public static int[] countOccurrences(String text, String key) {
        String content = text.toLowerCase();
        String pattern = key.toLowerCase();
        int count = 0;
        int first = -1;
        int index = pattern.isEmpty() ? -1 : content.indexOf(pattern);
        while (index != -1) {
            if (first == -1) {
                first = index;
            }
            count++;
            index = content.indexOf(pattern, index + pattern.length());
        }
        return new int[]{count, first};
    }

    /**
     * Stands for the store key that the sources keep hidden: nothing is decoded and no key is
     * returned; the billing stand-in needs none.
     */
    public static String decodeGzipBase64() {
        return null;
    }

    /**
     * The in-app picker (request 233) where the app may read the photo library, else the system
     * picker (request 29). Both results come back to the activity's onActivityResult.
     */
    public static void pickImage(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            activity.startActivityForResult(new Intent(activity, PhotoPickerActivity.class), 233);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, 29);
        }
    }

    /**
     * Copies source over target; a failure is logged and may leave target partly written.
     */
    public static void copyFile(File source, File target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            App.logDebug(e);
        }
    }
}

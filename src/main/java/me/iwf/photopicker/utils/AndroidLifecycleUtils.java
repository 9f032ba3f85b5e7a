package me.iwf.photopicker.utils;

import android.app.Activity;
import android.content.Context;

public class AndroidLifecycleUtils {
  /** False only for an Activity that is finishing or destroyed: no image is loaded into it. */
  public static boolean canLoadImage(Context context) {
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      return !activity.isFinishing() && !activity.isDestroyed();
    }
    return true;
  }
}

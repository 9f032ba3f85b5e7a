package me.iwf.photopicker.event;

import android.view.View;

/** Told when a photo's image is tapped; position is the adapter position (camera tile included). */
public interface OnPhotoClickListener {
  void onClick(View view, int position, boolean showCamera);
}

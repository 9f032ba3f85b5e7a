package me.iwf.photopicker.event;

import me.iwf.photopicker.entity.Photo;

/** Asked before a photo's selection is toggled; returning false leaves the selection unchanged. */
public interface OnItemCheckListener {
  /** selectedItemCount is the count the selection would have after the toggle. */
  boolean onItemCheck(int position, Photo photo, int selectedItemCount);
}

/*
 * Holds the state shared by the picker adapters: the directories, which one is current, and the
 * selected photo paths, with helpers to test, toggle and list them.
 */
package me.iwf.photopicker.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.entity.Photo;
import me.iwf.photopicker.entity.PhotoDirectory;

/**
 * Selection is kept by the string each photo's getPath() returns, not by position, so it stays
 * the same when currentIndex moves to another directory.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
  protected List<PhotoDirectory> directories = new ArrayList<>();
  protected List<String> selectedPaths = new ArrayList<>();

  /**
   * Must be a valid index into directories before getCurrentPhotos or getCurrentPhotoPaths is
   * called; List.get throws otherwise, including when directories is empty.
   */
  public int currentIndex = 0;

  public boolean isSelected(Photo photo) {
    return getSelectedPaths().contains(photo.getPath());
  }

  /**
   * Toggling adds a path only when it is absent, so this method never creates duplicates.
   */
  public void toggleSelection(Photo photo) {
    if (selectedPaths.contains(photo.getPath())) {
      selectedPaths.remove(photo.getPath());
    } else {
      selectedPaths.add(photo.getPath());
    }
  }

  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  public List<Photo> getCurrentPhotos() {
    return directories.get(currentIndex).getPhotos();
  }

  public int getSelectedCount() {
    return selectedPaths.size();
  }

  /**
   * Returns the live list, not a copy; changes made through it alter the selection.
   */
  public List<String> getSelectedPaths() {
    return selectedPaths;
  }

  public List<String> getCurrentPhotoPaths() {
    List<String> currentPhotoPaths = new ArrayList<>(getCurrentPhotos().size());
    for (Photo photo : getCurrentPhotos()) {
      currentPhotoPaths.add(photo.getPath());
    }
    return currentPhotoPaths;
  }
}

package me.iwf.photopicker.h;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection is kept by the string each photo's a() returns, not by position, so it stays the same
 * when currentIndex moves to another directory.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.d0> extends RecyclerView.g<VH> {
  protected List<me.iwf.photopicker.i.b_2> directories = new ArrayList<>();
  protected List<String> selectedPaths = new ArrayList<>();

  public int currentIndex = 0;

  public boolean isSelected(me.iwf.photopicker.i.a_2 photo) {
    return getSelectedPaths().contains(photo.a());
  }

  /**
   * Toggling keeps each value at most once in selectedPaths.
   */
  public void toggleSelection(me.iwf.photopicker.i.a_2 photo) {
    if (selectedPaths.contains(photo.a())) {
      selectedPaths.remove(photo.a());
    } else {
      selectedPaths.add(photo.a());
    }
  }

  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  /**
   * currentIndex must be a valid index into directories; an empty list throws here.
   */
  public List<me.iwf.photopicker.i.a_2> getCurrentPhotos() {
    return directories.get(currentIndex).d();
  }

  public int getSelectedCount() {
    return selectedPaths.size();
  }

  /**
   * Returns the live list, not a copy; callers that change it change the selection.
   */
  public List<String> getSelectedPaths() {
    return selectedPaths;
  }

  public List<String> getCurrentPhotoPaths() {
    List<String> currentPhotoPaths = new ArrayList<>(getCurrentPhotos().size());
    for (me.iwf.photopicker.i.a_2 photo : getCurrentPhotos()) {
      currentPhotoPaths.add(photo.a());
    }
    return currentPhotoPaths;
  }
}

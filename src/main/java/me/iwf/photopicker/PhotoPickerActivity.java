/*
 * Builds a single-photo picker in code over the device's image library. onCreate first fills
 * directories from MediaStore, with the "All photos" group at index 0. It then builds the folder
 * bar, a three-column grid with a folder list drawn over it, and a preview pager drawn over
 * everything. PhotoAdapter and DirectoryAdapter are given the same directories list, so a row
 * picked in the folder list switches the grid by index, and a grid tap opens the preview over the
 * current folder's paths. Back closes the preview, then the folder list, before cancelling.
 */
package me.iwf.photopicker;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.entity.Photo;
import me.iwf.photopicker.entity.PhotoDirectory;
import me.iwf.photopicker.event.OnItemCheckListener;
import me.iwf.photopicker.event.OnPhotoClickListener;
import me.iwf.photopicker.adapter.DirectoryAdapter;
import me.iwf.photopicker.adapter.PhotoAdapter;
import me.iwf.photopicker.adapter.PreviewPagerAdapter;

/**
 * Picks one photo of the photo library: a folder button (folder list), a grid of the current
 * folder, a full-screen preview on tapping a photo, and Done, which returns the selected path as
 * an ArrayList under KEY_SELECTED_PHOTOS with RESULT_OK. Back closes the preview or the folder
 * list first; otherwise it leaves with RESULT_CANCELED.
 */
public class PhotoPickerActivity extends AppCompatActivity {
  public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
  public static final String ALL_PHOTOS = "All photos";
  private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
  private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

  // The views, built in code; each also carries a content description of the same words.
  public Button folderButton;   // "Folders"
  public Button doneButton;     // "Done"
  public ListView folderList;   // "Folder list", shown by folderButton
  public RecyclerView photoGrid; // "Photos"
  public ViewPager previewPager; // "Preview", shown by a tap on a photo

  /**
   * Filled by loadDirectories before any adapter is built. Index 0 is always the "All photos"
   * group, which is there even when the library query returns no cursor.
   */
  public final List<PhotoDirectory> directories = new ArrayList<>();
  public PhotoAdapter photoAdapter;
  private RequestManager glide;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    glide = Glide.with(this);
    // Must run before the views are built, because the folder button's text and both adapters read
    // directories.
    loadDirectories();

    // directories.get(0) cannot fail, because loadDirectories adds "All photos" before it queries.
    folderButton = button("Folders", directories.get(0).getName());
    folderButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        boolean shown = folderList.getVisibility() == View.VISIBLE;
        folderList.setVisibility(shown ? View.GONE : View.VISIBLE);
      }
    });
    doneButton = button("Done", "Done");
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // With nothing selected Done does nothing, so RESULT_OK always carries at least one path.
        if (photoAdapter.getSelectedCount() == 0) return;
        Intent data = new Intent();
        data.putStringArrayListExtra(KEY_SELECTED_PHOTOS, photoAdapter.getSelectedPathsCopy());
        setResult(RESULT_OK, data);
        finish();
      }
    });
    LinearLayout bar = new LinearLayout(this);
    // Width 0 with weight 1 gives the folder button all the width that the Done button leaves.
    bar.addView(folderButton, new LinearLayout.LayoutParams(0, WRAP, 1));
    bar.addView(doneButton);

    photoAdapter = new PhotoAdapter(this, glide, directories);
    photoAdapter.setShowCamera(false);
    photoAdapter.setOnSelectListener(new OnItemCheckListener() {
      @Override public boolean onItemCheck(int position, Photo photo, int selectedItemCount) {
        // One photo at a time: choosing a second one replaces the first.
        if (selectedItemCount > 1) {
          // The listener is asked before the toggle, so clearing here leaves the toggle to add
          // only the new photo. With one photo chosen, tapping a second gives a count of 2, the
          // old path is dropped, and the grid is redrawn to uncheck it. Returning true lets the
          // toggle go ahead.
          photoAdapter.getSelectedPaths().clear();
          photoAdapter.notifyDataSetChanged();
        }
        return true;
      }
    });
    photoAdapter.setOnPhotoClickListener(new OnPhotoClickListener() {
      @Override public void onClick(View view, int position, boolean showCamera) {
        // When the camera tile is shown it takes adapter position 0, so position 4 becomes preview
        // page 3. Here the camera is turned off, so the position passes through unchanged.
        showPreview(showCamera ? position - 1 : position);
      }
    });
    photoGrid = new RecyclerView(this);
    photoGrid.setContentDescription("Photos");
    photoGrid.setLayoutManager(new GridLayoutManager(this, 3));
    photoGrid.setAdapter(photoAdapter);

    folderList = new ListView(this);
    folderList.setContentDescription("Folder list");
    folderList.setBackgroundColor(Color.WHITE);
    folderList.setVisibility(View.GONE);
    folderList.setAdapter(new DirectoryAdapter(glide, directories));
    folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used as an index into directories, the list DirectoryAdapter was
        // built over, so the grid switches to the folder just picked.
        photoAdapter.setCurrentIndex(position);
        photoAdapter.notifyDataSetChanged();
        folderButton.setText(directories.get(position).getName());
        folderList.setVisibility(View.GONE);
      }
    });

    FrameLayout body = new FrameLayout(this);
    body.addView(photoGrid, matchParent());
    // Because it is added after the grid, the list draws on top of it, and its white background
    // hides the photos beneath while it is shown.
    body.addView(folderList, matchParent());
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.addView(bar);
    // Height 0 with weight 1 lets the body fill whatever height the bar leaves.
    column.addView(body, new LinearLayout.LayoutParams(MATCH, 0, 1));

    previewPager = new ViewPager(this);
    // Android saves a view's state only when the view has an id, and a pager built in code has
    // none.
    previewPager.setId(View.generateViewId());
    previewPager.setContentDescription("Preview");
    previewPager.setBackgroundColor(Color.BLACK);
    previewPager.setVisibility(View.GONE);

    FrameLayout root = new FrameLayout(this);
    root.addView(column, matchParent());
    // Added last to the root, the pager covers the bar and the grid while it is visible.
    root.addView(previewPager, matchParent());
    setContentView(root);
  }

  /** Shows the current folder's photos full screen, starting at position. */
  public void showPreview(int position) {
    // A new adapter is made on each open, over the current folder's paths at that moment, so a
    // folder switch between previews is reflected.
    previewPager.setAdapter(new PreviewPagerAdapter(glide, photoAdapter.getCurrentPhotoPaths()));
    // Passing false jumps straight to the tapped photo instead of animating through the earlier
    // pages.
    previewPager.setCurrentItem(position, false);
    previewPager.setVisibility(View.VISIBLE);
  }

  @Override public void onBackPressed() {
    if (previewPager.getVisibility() == View.VISIBLE) {
      previewPager.setVisibility(View.GONE);
      // Dropping the adapter releases the preview pages; showPreview sets a fresh one the next
      // time.
      previewPager.setAdapter(null);
    } else if (folderList.getVisibility() == View.VISIBLE) {
      folderList.setVisibility(View.GONE);
    } else {
      setResult(RESULT_CANCELED);
      super.onBackPressed();
    }
  }

  /** "All photos" first (every image, newest first), then one directory per bucket. */
  private void loadDirectories() {
    PhotoDirectory all = new PhotoDirectory(ALL_PHOTOS);
    directories.add(all);
    // Insertion order is kept. Because rows arrive newest first, folders are listed by their
    // newest photo, and each folder's first photo, its cover, is its newest.
    Map<String, PhotoDirectory> buckets = new LinkedHashMap<>();
    String[] columns = {MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    // The columns are read by index 0 to 2 below, so their order here must match.
    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    if (cursor == null) return;
    try {
      while (cursor.moveToNext()) {
        Photo photo = new Photo(cursor.getString(0));
        String bucketId = cursor.getString(1);
        PhotoDirectory bucket = buckets.get(bucketId);
        if (bucket == null) {
          bucket = new PhotoDirectory(cursor.getString(2));
          buckets.put(bucketId, bucket);
        }
        bucket.addPhoto(photo);
        // The same Photo object is added both to its bucket and to "All photos".
        all.addPhoto(photo);
      }
    } finally {
      // The cursor is closed on every path, including an exception while rows are being read.
      cursor.close();
    }
    directories.addAll(buckets.values());
  }

  private Button button(String description, String text) {
    Button button = new Button(this);
    button.setContentDescription(description);
    button.setText(text);
    // Without this, the platform button style may upper-case folder names.
    button.setAllCaps(false);
    return button;
  }

  private static FrameLayout.LayoutParams matchParent() {
    return new FrameLayout.LayoutParams(MATCH, MATCH);
  }
}

/*
 * Shows the photos of the directory chosen by currentIndex in a RecyclerView grid, optionally
 * preceded by a camera tile, and lets the user select photos by path. The camera tile exists only
 * while showCamera is true and the first directory is shown, and it shifts every photo's adapter
 * position by one. Each thumbnail loads through the shared RequestManager as a square one column
 * wide, and clicks are routed to the listeners given to the setters.
 */
package me.iwf.photopicker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.R;
import me.iwf.photopicker.entity.Photo;
import me.iwf.photopicker.entity.PhotoDirectory;
import me.iwf.photopicker.event.OnItemCheckListener;
import me.iwf.photopicker.event.OnPhotoClickListener;
import me.iwf.photopicker.utils.AndroidLifecycleUtils;

public class PhotoAdapter extends SelectableAdapter<PhotoAdapter.PhotoViewHolder> {
  private RequestManager glide;
  private OnItemCheckListener selectListener = null;
  private OnPhotoClickListener photoClickListener = null;
  private View.OnClickListener cameraClickListener = null;
  private boolean showCamera = true;
  private boolean usePhotoClickListener=true;
  private int columnWidth;
  private int spanCount=3;

  public PhotoAdapter(Context context, RequestManager glide, List<PhotoDirectory> directories) {
    this.directories = directories;
    this.glide = glide;
    setColumns(context,3);
  }

  /**
   * Runs the three-argument constructor first, so columns are computed for 3 and then recomputed
   * for spanCount. The selection starts as a fresh list holding the given paths, or empty when
   * originalPaths is null.
   */
  public PhotoAdapter(Context context, RequestManager glide, List<PhotoDirectory> directories, ArrayList<String> originalPaths,int spanCount) {
    this(context,glide, directories);
    setColumns(context,spanCount);
    selectedPaths = new ArrayList<>();
    if (originalPaths != null) {
      selectedPaths.addAll(originalPaths);
    }
  }

  /**
   * Returns a new list, so callers can keep or change it without touching the adapter's selection.
   */
  public ArrayList<String> getSelectedPathsCopy() {
    ArrayList<String> copy = new ArrayList<>(getSelectedCount());
    for(String path : selectedPaths){
      copy.add(path);
    }
    return copy;
  }

  /**
   * The camera tile appears only on the first directory, at index 0; switching currentIndex to any
   * other directory hides it.
   */
  public boolean isCameraShowing() {
    return showCamera && currentIndex == 0;
  }

  private void setColumns(Context context, int spanCount){
    this.spanCount=spanCount;
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(displayMetrics);
    // Integer division drops any remainder: a 1080-pixel-wide screen gives 360 with 3 columns and
    // 154 with 7.
    columnWidth = displayMetrics.widthPixels / spanCount;
  }

  // 100 is the camera tile, 101 a photo
  @Override public int getItemViewType(int position) {
    return (isCameraShowing() && position == 0) ? 100 : 101;
  }

  @Override
  public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_item_photo, parent, false);

    PhotoViewHolder vh = new PhotoViewHolder(itemView);
    // The camera tile has no selection overlay and shows its icon centred. Its click handler is
    // attached once, here, and reads cameraClickListener at click time, so a listener set later
    // still takes effect.
    if (viewType == 100) {
      vh.selectedView.setVisibility(View.GONE);
      vh.imageView.setScaleType(ImageView.ScaleType.CENTER);
      vh.imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if(cameraClickListener != null){
            cameraClickListener.onClick(v);
          }
        }
      });
    }
    return vh;
  }

  @Override
  public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
    if (getItemViewType(position) == 101) {
      final List<Photo> photos = getCurrentPhotos();
      // With the camera tile shown, adapter position 1 is the first photo, so position 5 maps to
      // photos.get(4).
      final Photo photoRef = isCameraShowing() ? photos.get(position - 1) : photos.get(position);
      Context context = holder.imageView.getContext();
      // No image request is made for this cell unless AndroidLifecycleUtils.canLoadImage(context)
      // returns true.
      if (AndroidLifecycleUtils.canLoadImage(context)) {
        RequestOptions options = new RequestOptions();
        options.centerCrop()
            .dontAnimate()
            .override(columnWidth, columnWidth)
            .placeholder(R.drawable.__picker_ic_photo_black_48dp)
            .error(R.drawable.__picker_ic_broken_image_black_48dp);

        glide.setDefaultRequestOptions(options);
        RequestBuilder<Drawable> thumbnailRequest = glide
            .load(new File(photoRef.getPath()));

        thumbnailRequest.thumbnail(0.5f);
        thumbnailRequest.into(holder.imageView);
      }

      // Selection is looked up by path and set on both views on every bind, because a reused
      // holder may still carry the state of the photo it showed before.
      final boolean isSelected = isSelected(photoRef);
      holder.selectedView.setSelected(isSelected);
      holder.imageView.setSelected(isSelected);

      // A tap on the image does nothing unless a photo click listener is set; with usePhotoClickListener
      // false it triggers the selection view's own click instead.
      holder.imageView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (photoClickListener != null) {
            // adapterPosition is read when the click happens, not captured from position at bind time.
            int adapterPosition=holder.getAdapterPosition();
            if(usePhotoClickListener){
              photoClickListener.onClick(view, adapterPosition, isCameraShowing());
            }else{
              holder.selectedView.performClick();
            }
          }
        }
      });

      holder.selectedView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          int adapterPosition=holder.getAdapterPosition();
          boolean shouldSelect = true;
          if (selectListener != null) {
            // The listener receives the count the selection would have after this toggle: with 2
            // paths selected, tapping an unselected photo passes 3 and tapping a selected one
            // passes 1. If it returns false, the selection is left unchanged.
            shouldSelect = selectListener.onItemCheck(adapterPosition, photoRef, getSelectedPaths().size() + (isSelected(photoRef) ? -1 : 1));
          }
          if (shouldSelect) {
            PhotoAdapter.this.toggleSelection(photoRef);
            PhotoAdapter.this.notifyItemChanged(adapterPosition);
          }
        }
      });
    } else {
      // Camera tile cells only get the camera icon and start no Glide load.
      holder.imageView.setImageResource(R.drawable.__picker_camera);
    }
  }


  @Override public int getItemCount() {
    int count = 0;
    // With no directories the photo count is 0, yet the camera tile can still be counted, giving 1
    // item; getCurrentPhotos is not called here, so an empty list is never indexed.
    if (directories.size() == 0) {
      count = 0;
    } else {
      count = getCurrentPhotos().size();
    }
    return isCameraShowing() ? count + 1 : count;
  }

  public void setShowCamera(boolean show) {
    showCamera = show;
  }

  public void setOnSelectListener(OnItemCheckListener selectListener) {
    this.selectListener = selectListener;
  }

  public void setOnPhotoClickListener(OnPhotoClickListener photoClickListener){
    this.photoClickListener = photoClickListener;
  }

  public void setOnCameraClickListener(View.OnClickListener cameraClickListener){
    this.cameraClickListener = cameraClickListener;
  }

  public void setUsePhotoClickListener(boolean use){
    this.usePhotoClickListener = use;
  }

  @Override public void onViewRecycled(PhotoViewHolder holder) {
    // Clears the Glide request for the recycled cell's image, so a pending load does not land in a
    // view that is about to show another photo.
    glide.clear(holder.imageView);
    super.onViewRecycled(holder);
  }

  public static class PhotoViewHolder extends RecyclerView.ViewHolder {
    private ImageView imageView;
    private View selectedView;

    public PhotoViewHolder(View itemView) {
      super(itemView);

      imageView = itemView.findViewById(R.id.iv_photo);
      selectedView = itemView.findViewById(R.id.v_selected);
    }
  }
}

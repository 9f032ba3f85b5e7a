/*
 * Feeds a list-style AdapterView with one row per PhotoDirectory, reusing row views through a
 * holder kept in each view's tag. The caller's RequestManager loads each cover, while the name and
 * photo count come straight from the directory.
 */
package me.iwf.photopicker.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.R;
import me.iwf.photopicker.entity.PhotoDirectory;

/**
 * Each row shows a directory's cover, its getName() text as the name, and the size of its
 * getPhotos() list as the count.
 */
public class DirectoryAdapter extends BaseAdapter {
  private RequestManager glide;
  private List<PhotoDirectory> directories = new ArrayList<>();

  /**
   * Keeps the caller's list reference rather than a copy, so changes the caller makes to that list
   * show up the next time the view asks for rows.
   */
  public DirectoryAdapter(RequestManager glide, List<PhotoDirectory> directories) {
    this.directories = directories;
    this.glide = glide;
  }

  @Override public int getCount() {
    return directories.size();
  }

  /**
   * Row ids come from the directory's hashCode rather than from the row index.
   */
  @Override public long getItemId(int i) {
    return directories.get(i).hashCode();
  }

  @Override public View getView(int i, View view, ViewGroup viewGroup) {
    DirectoryViewHolder holder;
    // A row is inflated and given a holder only when no recycled view is offered; a recycled view
    // already carries its holder in the tag.
    if (view == null) {
      view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.__picker_item_directory, viewGroup, false);
      holder = new DirectoryViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (DirectoryViewHolder) view.getTag();
    }
    holder.bind(directories.get(i));
    return view;
  }

  @Override public PhotoDirectory getItem(int i) {
    return directories.get(i);
  }

  private class DirectoryViewHolder {
    public ImageView cover;
    public TextView name;
    public TextView count;

    public DirectoryViewHolder(View view) {
      cover = view.findViewById(R.id.iv_dir_cover);
      name = view.findViewById(R.id.tv_dir_name);
      count = view.findViewById(R.id.tv_dir_count);
    }

    public void bind(PhotoDirectory directory) {
      RequestOptions options = new RequestOptions();
      options
          .dontAnimate()
          .dontTransform()
          .override(800, 800)
          .placeholder(R.drawable.__picker_ic_photo_black_48dp)
          .error(R.drawable.__picker_ic_broken_image_black_48dp);

      // Replaces the default options of the shared RequestManager before loading, so the 800 by
      // 800 size limit, no transformation, and the placeholder and error icons apply to this
      // cover.
      glide.setDefaultRequestOptions(options);
      RequestBuilder<Drawable> thumbnailRequest = glide
              .load(directory.getCoverPath());

      thumbnailRequest.thumbnail(0.1f);
      thumbnailRequest.into(cover);

      name.setText(directory.getName());
      // The count text is the __picker_image_count resource formatted with the number of photos,
      // so a directory holding 12 photos passes 12.
      count.setText(count.getContext().getString(R.string.__picker_image_count, directory.getPhotos().size()));
    }
  }

}

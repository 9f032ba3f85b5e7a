package me.iwf.photopicker.h;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import b.b.a.i;
import b.b.a.j;

import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.c;
import me.iwf.photopicker.d;
import me.iwf.photopicker.e;
import me.iwf.photopicker.g;

/**
 * Each row shows a directory's cover, its b() text as the name, and the size of its d() list as
 * the count.
 */
public class DirectoryAdapter extends BaseAdapter {
  private j glide;
  private List<me.iwf.photopicker.i.b_2> directories = new ArrayList<>();

  public DirectoryAdapter(j glide, List<me.iwf.photopicker.i.b_2> directories) {
    this.directories = directories;
    this.glide = glide;
  }

  @Override public int getCount() {
    return directories.size();
  }

  @Override public long getItemId(int i) {
    // Row ids are only as distinct as the directories' hash codes.
    return directories.get(i).hashCode();
  }

  /**
   * Rows are recycled: the holder is stored as the view's tag on first inflate and reused, so bind
   * has to set every field on each call.
   */
  @Override public View getView(int i, View view, ViewGroup viewGroup) {
    DirectoryViewHolder holder;
    if (view == null) {
      view = LayoutInflater.from(viewGroup.getContext()).inflate(e.__picker_item_directory, viewGroup, false);
      holder = new DirectoryViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (DirectoryViewHolder) view.getTag();
    }
    holder.bind(directories.get(i));
    return view;
  }

  @Override public me.iwf.photopicker.i.b_2 getItem(int i) {
    return directories.get(i);
  }

  private class DirectoryViewHolder {
    public ImageView cover;
    public TextView name;
    public TextView count;

    public DirectoryViewHolder(View view) {
      cover = (ImageView) view.findViewById(d.iv_dir_cover);
      name = (TextView) view.findViewById(d.tv_dir_name);
      count = (TextView) view.findViewById(d.tv_dir_count);
    }

    public void bind(me.iwf.photopicker.i.b_2 directory) {
      b.b.a.r.d options = new b.b.a.r.d();
      options
          .c()
          .d()
          .a(800, 800)
          .b(c.__picker_ic_photo_black_48dp)
          .a(c.__picker_ic_broken_image_black_48dp);

      glide.a(options);
      i<Drawable> thumbnailRequest = glide
              .a(directory.a());

      thumbnailRequest.a(0.1f);
      thumbnailRequest.a(cover);

      name.setText(directory.b());
      // The count is formatted through the __picker_image_count string resource.
      count.setText(count.getContext().getString(g.__picker_image_count, directory.d().size()));
    }
  }

}

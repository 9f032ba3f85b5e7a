package me.iwf.photopicker.h;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import b.b.a.i;
import b.b.a.j;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.c;
import me.iwf.photopicker.d;
import me.iwf.photopicker.e;

public class PreviewPagerAdapter extends PagerAdapter {
  private List<String> paths = new ArrayList<>();
  private j glide;

  /**
   * The list is kept by reference, so changes to it appear after notifyDataSetChanged.
   */
  public PreviewPagerAdapter(j glide, List<String> paths) {
    this.paths = paths;
    this.glide = glide;
  }

  @Override
  public Object instantiateItem(final ViewGroup container, int position) {
    final Context context=container.getContext();
    View itemView = LayoutInflater.from(context).inflate(e.__picker_picker_item_pager, container, false);
    ImageView imageView = (ImageView) itemView.findViewById(d.iv_pager);


    String path = paths.get(position);
    // Paths starting with "http", which includes "https", are parsed as URIs; anything else is
    // treated as a local file path.
    Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));

    if(me.iwf.photopicker.utils.a_2.a(context)){
      b.b.a.r.d options = new b.b.a.r.d();
      options
          .c()
          .d()
          .a(800, 800)
          .b(c.__picker_ic_photo_black_48dp)
          .a(c.__picker_ic_broken_image_black_48dp);

      glide.a(options);
      i<Drawable> thumbnailRequest = glide
              .a(uri);

      thumbnailRequest.a(0.1f);
      thumbnailRequest.a(imageView);
    }

    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A tap on the page acts as a back press, unless the activity is already finishing.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
          ((Activity) context).onBackPressed();
        }
      }
    });

    // The page must be added to the container here; destroyItem removes this same view, and
    // isViewFromObject relies on the returned object being that view.
    container.addView(itemView);
    return itemView;
  }

  @Override
  public int getCount() {
    return paths.size();
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    View itemView = (View)object;
    container.removeView(itemView);
    glide.a(itemView);
  }

  @Override
  public int getItemPosition(Object object) {
    // Causes adapter to reload all Views when notifyDataSetChanged is called
    return POSITION_NONE;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return (view == object);
  }
}

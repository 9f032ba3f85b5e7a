/*
 * Supplies a ViewPager with one full-page image per path, loaded through the caller's
 * RequestManager, and removes each page again when the pager drops it. Each page view is its own
 * key object, and a tap on any page acts like the back button of the hosting activity.
 */
package me.iwf.photopicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.R;
import me.iwf.photopicker.utils.AndroidLifecycleUtils;

public class PreviewPagerAdapter extends PagerAdapter {
  private List<String> paths = new ArrayList<>();
  private RequestManager glide;

  public PreviewPagerAdapter(RequestManager glide, List<String> paths) {
    this.paths = paths;
    this.glide = glide;
  }

  @Override
  public Object instantiateItem(final ViewGroup container, int position) {
    final Context context=container.getContext();
    View itemView = LayoutInflater.from(context).inflate(R.layout.__picker_picker_item_pager, container, false);
    ImageView imageView = itemView.findViewById(R.id.iv_pager);


    String path = paths.get(position);
    // Paths beginning with http, which includes https, are parsed as URIs as they stand; anything
    // else is treated as a local file path and turned into a file URI.
    Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));

    if(AndroidLifecycleUtils.canLoadImage(context)){
      RequestOptions options = new RequestOptions();
      options
          .dontAnimate()
          .dontTransform()
          .override(800, 800)
          .placeholder(R.drawable.__picker_ic_photo_black_48dp)
          .error(R.drawable.__picker_ic_broken_image_black_48dp);

      glide.setDefaultRequestOptions(options);
      RequestBuilder<Drawable> thumbnailRequest = glide
              .load(uri);

      thumbnailRequest.thumbnail(0.1f);
      thumbnailRequest.into(imageView);
    }

    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The context is the container's, so the back press reaches the host only when that
        // context is an Activity; an activity that is already finishing is left alone.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
          ((Activity) context).onBackPressed();
        }
      }
    });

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
    // Clearing after removal cancels any load still in progress for this page and releases its
    // image.
    glide.clear(itemView);
  }

  @Override
  public int getItemPosition(Object object) {
    // Causes adapter to reload all Views when notifyDataSetChanged is called
    return POSITION_NONE;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view itself, so the key object and the view are the same
    // instance.
    return (view == object);
  }
}

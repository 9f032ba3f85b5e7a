package me.iwf.photopicker.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of photos (a bucket of the photo library, or all of it); the first photo added
 * is the cover.
 */
public class PhotoDirectory {
  private final String name;
  private final List<Photo> photos = new ArrayList<>();

  public PhotoDirectory(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The first photo's path, or null while the directory is empty. */
  public String getCoverPath() {
    return photos.isEmpty() ? null : photos.get(0).getPath();
  }

  public List<Photo> getPhotos() {
    return photos;
  }

  public void addPhoto(Photo photo) {
    photos.add(photo);
  }
}

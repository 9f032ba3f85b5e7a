package me.iwf.photopicker.entity;

/** One image of the photo library: its file path. */
public class Photo {
  private final String path;

  public Photo(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}

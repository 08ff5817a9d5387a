package ly.img.android.pesdk.backend.model.constant;

import android.os.Environment;

/**
 * Contains static information for public Directories
 *
 * @see android.os.Environment
 */
public class DirectoryConstants {

  public static final Directory DCIM = new Directory(Environment.DIRECTORY_DCIM);

  static {
    new Directory(Environment.DIRECTORY_DOWNLOADS);
    new Directory(Environment.DIRECTORY_PICTURES);
    new CustomDirectory("Documents");
  }


  /**
   * Holds the name of a directory.
   */
  public static class Directory {
    public final String path;

    /**
     * The constructor is package-private, so only this package can create directories.
     */
    Directory(String path) {
      this.path = path;
    }
  }



   /**
    * Unlike the others, this takes a plain folder name rather than an Environment constant.
    */
   public static class CustomDirectory extends Directory {
    CustomDirectory(String path) {
      super(path);
    }
  }

}

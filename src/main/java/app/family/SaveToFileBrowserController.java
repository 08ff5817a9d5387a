/*
 * Sets up the file browser for choosing a save destination, where isSelectable returns false for
 * every file. Storage roots from the parent are filtered to drop one whose canonical path contains
 * "/extSdCard". selectSaveFolder opens the source's last save location, or else a path named after
 * its media type, and only if that path is an existing directory.
 */
package app.family;

import com.gallavio.android.controller.FileBrowserViewController;
import com.gallavio.android.fragments.FileBrowserFragment;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.android.source.media.MediaSourceSettings;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SaveToFileBrowserController extends FileBrowserViewController {

  public SaveToFileBrowserController(FileBrowserFragment fragment,
      Controller controller) {
    super(fragment, controller);
  }


  private void excludeSecondaryStorage(List<File> roots) {
    File itemToRemove = null;

    // Only the last matching root is remembered, so if several match, only that one is removed. A
    // root whose canonical path fails is logged and kept.
    for (File currentItem : roots) {
      try {
        String canonicalPath = currentItem.getCanonicalPath();
        if (canonicalPath.contains("/extSdCard")) {
          itemToRemove = currentItem;
        }
      }
      catch (IOException e) {
        Log.warnLazy("AndroidSaveToFileBrowserViewController", () -> secondaryStorageErrorMessage());
      }
    }

    if (itemToRemove != null) {
      Log.infoLazy("AndroidSaveToFileBrowserViewController",
          () -> excludedStorageMessage());
      // Removal happens after the loop, since removing during the for-each would throw
      // ConcurrentModificationException.
      roots.remove(itemToRemove);
    }
  }

  private void browseDirectory(String path) {

    File file = new File(path);
    // A missing path, or a path that is not a directory, leaves the preferred folder unchanged.
    if (file.exists() && file.isDirectory()) {
      setPreferredFolder(file);
    }
  }

  public void selectSaveFolder(int transferType) {
    // transferType is used as a source id. That source must be an AbstractMediaSource whose config
    // is a MediaSourceSettings, or the casts throw.
    AbstractMediaSource source =
        (AbstractMediaSource) controller.getConnector().getSourceById(transferType);

    MediaSourceSettings settings = (MediaSourceSettings)source.getConfig();
    String lastLocation = settings.getLastSaveToLocation();
    if (lastLocation != null) {
      browseDirectory(lastLocation);
    } else {
      browseDirectory(source.getMediaTypeName());
    }
  }

  @Override
  protected void addStorageRoots(List<File> roots) {
    super.addStorageRoots(roots);
    // Filtering after super lets the roots added by the parent be excluded too.
    excludeSecondaryStorage(roots);
  }

  @Override
  protected boolean isSelectable(File file) {
    return false;
  }

  private static String secondaryStorageErrorMessage() {
    return "Failed to check for secondary external storage";
  }

  private static String excludedStorageMessage() {
    return "Found secondary external sd card. Excluding it from save options";
  }
}

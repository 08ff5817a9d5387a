/*
 * Provides one tab, button id 1000, as a fragment taken from the upload source's root folder, and
 * shows it as the transfer screen. Every other id gets a null tag and a null fragment.
 */
package app.family;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.screen.MenuView;
import app.screen.ScreenResult;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.activities.FragmentProvider;
import com.gallavio.android.activities.FragmentUtils;
import com.gallavio.client.controller.AbstractUploadController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.transfer.upload.PendingUploadRepository;

public class FragmentTabsController extends AbstractUploadController
    implements FragmentProvider {

  public FragmentTabsController(MenuView view, Controller controller, AbstractSource source,
      PendingUploadRepository pendingUploadRepository) {
    super(view, controller, source, pendingUploadRepository);
  }

  @Override
  public String getFragmentTag(int buttonId) {
    // Case 1000 has no break, so a null source falls through to the final return null.
    switch (buttonId) {
      case 1000:
        final RefreshablePlugin refreshablePlugin =
            getSource();
        if (refreshablePlugin != null) {
          return refreshablePlugin.getName();
        }
    }
    return null;
  }

  @Override
  public Fragment createFragment(int buttonId) {
    switch (buttonId) {
      case 1000:
        RefreshablePlugin plugin = getSource();
        // Both casts must hold: the source must be an AbstractSource and its root folder a
        // Fragment, or a ClassCastException is thrown.
        return (Fragment)((AbstractSource) plugin).getRootFolder();
      default:
        return null;
    }
  }

  @Override
  protected ScreenResult createTransferController() {
    // Shows tab 1000 using this provider. The transfer field must be a FragmentActivity and the
    // result a ScreenResult for the casts to succeed.
    return (ScreenResult) FragmentUtils.showFragment(
        1000,
        this,
        (FragmentActivity) transfer
    );
  }
}

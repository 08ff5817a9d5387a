package actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.core.content.FileProvider;

import alvelin.importer.AlveLinImportController;

import app.platform.PlatformEnvironmentProvider;
import app.screen.ScreenView;
import app.share.AlbumDialog;
import app.sync.refresh.RefreshablePlugin;
import app.wiring.AppFactory;

import com.gallavio.client.controller.BlogPostShareHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.util.RxUtils;

import dratelix.AlveLinManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Vector;
import java.util.function.BiConsumer;

/**
 * Share actions of the pic of the day: the share entry opens its sub menu, whose items go to the
 * given listener; "share via" sends the picture file through the system chooser; link, family and
 * blog first import the picture into the gallery and then act on that item as the item viewer
 * does: share its link, post it to the family, start a blog post with it.
 */
public class ShareMenu {

    private final ScreenView screen;
    private final MenuItem.OnMenuItemClickListener onItemSelected;
    private final AlveLinImportController importer;
    private final Controller controller;
    private final AlveLinManager manager = AppFactory.createUploadHandler();

    public ShareMenu(ScreenView screen, MenuItem.OnMenuItemClickListener onItemSelected,
                     AlveLinImportController importer, Controller controller) {
        this.screen = screen;
        this.onItemSelected = onItemSelected;
        this.importer = importer;
        this.controller = controller;
    }

    public void share(MenuItem item) {
        if (!item.hasSubMenu()) {
            shareVia();
            return;
        }
        SubMenu subMenu = item.getSubMenu();
        for (int i = 0; i < subMenu.size(); i++) {
            subMenu.getItem(i).setOnMenuItemClickListener(onItemSelected);
        }
    }

    public void shareVia() {
        Activity activity = screen.getScreenActivity();
        manager.getStoredAlveLin3()
                .flatMapSingle(manager::getPictureFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    Uri uri = FileProvider.getUriForFile(activity,
                            PlatformEnvironmentProvider.getFileProviderAuthority(), file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(intent, null));
                }, RxUtils.LOG_ERROR);
    }

    public void getLink() {
        withImportedItem((itemId, gallery) -> AlbumDialog.create(screen.getScreenActivity(), controller)
                .forLinks(Collections.singletonList(itemId), gallery).show());
    }

    public void postToFamily() {
        withImportedItem((itemId, gallery) -> new FamilyHubActionHandler(controller)
                .postItemsToFamilyHub(new Vector<>(Collections.singleton(itemId)), gallery, screen));
    }

    public void postToBlog() {
        withImportedItem((itemId, gallery) -> new BlogPostShareHandler(controller.getSyncManager(), controller.getSourceManager())
                .shareItems(Collections.singleton(itemId), gallery, screen.getScreenActivity()));
    }

    /** Imports the picture (or finds it imported) and acts on its gallery item on the main thread. */
    private void withImportedItem(BiConsumer<Long, RefreshablePlugin> action) {
        importer.importOrReturnExisting(itemId -> screen.getScreenActivity().runOnUiThread(
                () -> action.accept(itemId, controller.getConnector().getSourceById(2048))));
    }
}

package com.gallavio.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.Menu;

import androidx.appcompat.widget.ActionMenuView;

import androidx.work.WorkManager;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider;
import com.gallavio.android.work.media.transfer.download.DownloadWorker;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.zefiro.R;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.robolectric.RuntimeEnvironment;

/** The user's cloud items as the gallery (source 2048) lists them, and saving them to the device. */
public final class CloudPictures {

    public static final int DOWNLOAD_NOTIFICATION = 4587775;

    private CloudPictures() {
    }

    public static RefreshablePlugin gallery(SignedInApp app) {
        return app.controller().getConnector().getSourceById(2048);
    }

    /** Uploads an item to the server as the user's and refreshes the gallery; its key in the gallery. */
    public static Long listed(SignedInApp app, String mediaType, String name, String mime, byte[] content) throws Exception {
        String guid = app.upload(mediaType, name, mime, content);
        int refreshes = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("SingleRefreshWork").get().size();
        ServiceLocator.getRefreshScheduler().onItemSelected(2048);
        SignedInApp.awaitWork("SingleRefreshWork", refreshes + 1);
        return MediaMetadataUtils.findIdByGuid(guid, gallery(app).getActiveTable());
    }

    public static Long listed(SignedInApp app, String name, byte[] content) throws Exception {
        return listed(app, "picture", name, "image/jpeg", content);
    }

    /**
     * Opens the item viewer on the gallery's items at the item, as a tap in the gallery grid opens
     * it (the grid's query, AndroidFullSourceQueryResultProvider, with the tapped item current).
     */
    public static AndroidOpenItemScreen openViewer(SignedInApp app, Long id) throws Exception {
        AndroidFullSourceQueryResultProvider items = new AndroidFullSourceQueryResultProvider(2048, false,
                ThumbnailsGridViewController.ViewOrder.DEFAULT);
        items.setCurrentItemId(id);
        ScreenRoute.forgetStarted();
        app.controller().getSyncManager().showPreviewer(gallery(app), items, 0, null, null);
        return ScreenRoute.<AndroidOpenItemScreen>start(ScreenRoute.awaitNextStarted()).get();
    }

    /** Swipes the viewer to its other page (of two) and waits until that page is shown. */
    public static void swipeToOtherPage(AndroidOpenItemScreen viewer) {
        SourceHolderViewPager pager = viewer.findViewById(R.id.openitem_pager);
        pager.setCurrentItem(1 - pager.getCurrentItem(), true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The viewer's bottom bar, as the current page has filled and set it up. */
    public static Menu bottomBar(AndroidOpenItemScreen viewer) throws InterruptedException {
        viewer.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu bar = ((ActionMenuView) viewer.findViewById(R.id.bottomtoolbar)).getMenu();
        SignedInApp.await(() -> bar.size() > 0, "the viewer's bottom bar");
        return bar;
    }

    /** Taps the entry that the viewer's bottom bar shows; the bar. */
    public static Menu tapBar(AndroidOpenItemScreen viewer, int id) throws InterruptedException {
        Menu bar = bottomBar(viewer);
        if (!bar.findItem(id).isVisible()) {
            throw new AssertionError("not offered: " + bar.findItem(id).getTitle());
        }
        bar.performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return bar;
    }

    /** "Save to device", as the item screens' controllers call it. */
    public static void save(SignedInApp app, Long id) {
        new SaveItemsHandler(gallery(app), app.controller()).saveItems(new Vector<>(List.of(id)), true, null, null, null, true, false);
    }

    /** The file the item's download writes. */
    public static File localFile(SignedInApp app, Long id) {
        StorageRecord item = MediaMetadataUtils.getItemByKey(id, gallery(app).getActiveTable());
        return new File(String.valueOf(MediaMetadataUtils.getItemLocalPath(item)));
    }

    /** The download notification shown, or null. */
    public static Notification downloadNotification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(DOWNLOAD_NOTIFICATION);
    }

    /** Saves a listed cloud picture with the server down; returns its key once "Download failed" shows. */
    public static Long failedDownload(SignedInApp app, String name) throws Exception {
        Long id = listed(app, name, new byte[] {1, 2, 3});
        app.server.stop(); // an outage
        save(app, id);
        SignedInApp.awaitWork(DownloadWorker.class.getName());
        SignedInApp.await(() -> downloadNotification() != null
                && "Download failed".equals(String.valueOf(shadowOf(downloadNotification()).getContentTitle())),
                "the failed download notification");
        return id;
    }

    /** A plain picture of the size, coded in the format ("png", "jpg"). */
    public static byte[] image(String format, int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }
}

package app.media4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.transfermanager.transfer.Transfer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.Preferences;

/**
 * The rules of the story transfer queue: a second request for the same item to the same device
 * gets the transfer already queued, a device refuses an item bigger than its free space, and a
 * transfer that ends lets the next waiting one start.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferQueueRulesTest {

    @Test
    public void sameItemIsQueuedOnceAndTooBigAnItemIsRefused() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        // as the story editors start: the app first, then library and devices
        AppState.getInstance().setApplication((Application) app);
        // a run after the first: the featured-track list is still valid, so no server is asked
        Preferences.putBoolean("rta.cleaned.legacy.tracks", true);
        Preferences.putLong("rta.rec.expiry-date", System.currentTimeMillis() + 3600000L);
        MediaLibrary.init(app);
        DeviceManager.init(app);
        TransferManager.retain(app);
        try {
            DeviceManager.getInstance().setRefreshing(true);
            TransferManager.getInstance().initialize();
            LocalDevice phone = null;
            for (Device device : DeviceManager.getInstance().getDevicesByType(Device.DEV_PRIMARY)) {
                if (device instanceof LocalDevice) {
                    phone = (LocalDevice) device;
                }
            }
            assertNotNull(phone);

            Transfer first = phone.createTransfer(sandboxItem("story-1", 1024));
            Transfer again = phone.createTransfer(sandboxItem("story-1", 1024));
            assertSame(first, again);
            assertEquals(1, TransferManager.getInstance().getTransfersForDevices(
                    java.util.Collections.<Device>singletonList(phone)).size());

            try {
                phone.createTransfer(sandboxItem("story-2", phone.getRoot().getFreeSpace() + 1));
                fail("a transfer bigger than the free space was queued");
            } catch (NotEnoughStorageException expected) {
            }
        } finally {
            TransferManager.release();
            DeviceManager.release();
            MediaLibrary.release();
        }
    }

    /**
     * One transfer of a device runs at a time (one per source); the others wait, and the manager's
     * thread checks their start again and again. A transfer that ends on another thread (a
     * download's) frees its slot: a waiting one starts, each time. Each end races the manager's walk
     * of its running transfers; before, about one end in several hundred threw a
     * ConcurrentModificationException there, which ended the manager's thread.
     */
    @Test
    public void aTransferThatEndsOnAnotherThreadLetsTheWaitingOneStart() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        AppState.getInstance().setApplication((Application) app);
        Preferences.putBoolean("rta.cleaned.legacy.tracks", true);
        Preferences.putLong("rta.rec.expiry-date", System.currentTimeMillis() + 3600000L);
        MediaLibrary.init(app);
        DeviceManager.init(app);
        TransferManager.retain(app);
        try {
            DeviceManager.getInstance().setRefreshing(true);
            TransferManager.getInstance().initialize();
            Device phone = DeviceManager.getInstance().getDevicesByType(Device.DEV_PRIMARY).stream()
                    .filter(device -> device instanceof LocalDevice).findFirst().get();
            List<Transfer> waiting = new ArrayList<>();
            for (int i = 0; i < 3000; i++) {
                waiting.add(phone.createTransfer(sandboxItem("story-" + i, 1024)));
            }
            while (!waiting.isEmpty()) {
                long end = System.currentTimeMillis() + 30_000;
                Transfer running;
                while ((running = waiting.stream().filter(Transfer::isInProgress).findFirst().orElse(null)) == null) {
                    assertTrue("one of " + waiting.size() + " waiting transfers started", System.currentTimeMillis() < end);
                    Thread.sleep(1);
                }
                waiting.remove(running);
                new Thread(running::markDone).start();
            }
        } finally {
            TransferManager.release();
            DeviceManager.release();
            MediaLibrary.release();
        }
    }

    private static MediaItem sandboxItem(String id, long size) {
        MediaItem item = new MediaItem();
        item.setMediaType(65536);
        item.setDeviceID("app");
        item.setPersistentID(id);
        item.setGlobalPersistentID("app/" + id);
        item.setFileSize(size);
        return item;
    }
}

/*
 * Process-wide singleton that fills in place names for media items that have coordinates but no
 * name, and keeps a persisted home location. A background ResolverThread repeatedly runs
 * runResolutionPass. Each pass queries up to 50 items, copies names from library items with the
 * same global persistent ID, then from a small cache of nearby known locations. Named items are
 * saved and collected in pendingItems, and are later posted as one library notification. Event-bus
 * messages start the thread when a changed item needs a name and mark background state, which
 * makes the thread back off. Counters are guarded by countLock.
 */
package app.media4;

import common.EventBus;
import logging.Logger;
import common.NotificationListener;
import settings.Preferences;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaSortOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeLocationResolver implements NotificationListener {
    private static HomeLocationResolver instance;

    /**
     * The thread waits on resolveLock while pendingCount is above zero; countLock only guards the
     * two counters.
     */
    private final Object resolveLock = new Object();
    private final Object countLock   = new Object();

    /**
     * Items named in the current pass, waiting to be posted by flushPendingItems; replaced, not
     * cleared, after each post.
     */
    List<MediaItem> pendingItems = new ArrayList<>(50);

    private ResolverThread resolverThread = null;

    /**
     * Set when the thread stops; startResolverIfIdle refuses to start again within 5000 ms of it.
     * It starts at 0, so the first start is never delayed.
     */
    private long lastRunTime;

    /**
     * -1 means no pass has run yet. After a pass it holds how many queried items are still without
     * a name.
     */
    private int pendingCount = -1;
    private int resolvedCount = -1;

    private boolean enabled = false;

    private Locations locationCache = new Locations();

    private Location homeLocation    = null;
    /**
     * A location handed to resolveLocation while disabled; the thread consumes it at the top of
     * its next loop.
     */
    private Location pendingLocation = null;

    private Timer timer = null;

    private boolean inBackground;


    private HomeLocationResolver() {
        // The home location is read from the automatic or the manual preference key, depending on
        // a flag, but setHomeLocation always writes the automatic key.
        enabled = Preferences.getBoolean("HomeLocation_enabled", true);

        boolean automatic = Preferences.getBoolean("HomeLocation_use_automatic", true);

        if (automatic)
            homeLocation = (Location)Preferences.getObject("HomeLocation", null);
        else
            homeLocation = (Location)Preferences.getObject("HomeLocation_manual_setting", null);

        EventBus.getInstance().addObserver(this, "app.suspend.background.activity");
        EventBus.getInstance().addObserver(this, "app.resume.background.activity");
        EventBus.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
    }

    private boolean hasNoPending() {
        synchronized (countLock) {
            return pendingCount <= 0;
        }
    }

    private void setPendingCount(int items) {
        synchronized (countLock) {
            pendingCount = items;
        }
    }

    private void addResolved(int items) {
        synchronized (countLock) {
            resolvedCount += items;
        }
    }

    private void resetResolved() {
        synchronized (countLock) {
            resolvedCount = 0;
        }
    }

    private List<MediaItem> queryUnresolvedItems() {
        GroupQuery query = new GroupQuery(0);

        // Limits each pass to the first 50 matches, which also bounds pendingItems.
        query.setRange(0, 50);

        // Query new items, that have lat lon and no location.
        query.addKey(new EntityKey(null, MediaEntity.PROPERTY_LOCATION_NAME, 0));
        query.addKey(new EntityKey(null, MediaItem.longitude, 2));
        query.addKey(new EntityKey(null, MediaItem.latitude , 2));

        query.setSortOrder(new MediaSortOrder(MediaEntity.PROPERTY_RELEASE_DATE, false));

        // Restrict to items from the devices matching this device class mask.
        List<Device> devices = DeviceManager.getInstance().getDevicesMatching(33795);

        // With no matching devices, no device-ID key is added, so items from any device qualify.
        if(devices != null && devices.size() > 0) {
            List ids = new ArrayList(devices.size());

            for(Device device : devices) {
                ids.add(device.getDeviceId());
            }
            EntityKey id = new EntityKey(ids, MediaEntity.PROPERTY_DEVICE_ID, 5);
            query.addKey(id);
        }

        return MediaLibrary.getInstance().queryItems(query);
    }

    /**
     * Collects the IDs of the batch, asks the library for items with those IDs whose location
     * fields are set, and copies each one's location onto the batch item with the same ID. Each
     * source also goes into the nearby cache. A batch item is listed once per matching source, so
     * it can appear more than once.
     */
    private List<MediaItem> matchLocations(List<MediaItem> items) {
        // Find entities that were previously resolved and re-apply locations.
        List<MediaItem> matched = new ArrayList<>();
        List<String> guids = new ArrayList<>();

        for (MediaItem item: items) {
            String guid = item.getGlobalPersistentID();
            if (guid != null)
                guids.add(guid);
        }

        if (guids.size() > 0) {
            GroupQuery query = new GroupQuery(0);

            query.addKey(new EntityKey(null, MediaEntity.PROPERTY_LOCATION_NAME, 2));
            query.addKey(new EntityKey(null, MediaItem.longitude, 2));
            query.addKey(new EntityKey(null, MediaItem.latitude , 2));

            EntityKey guid_key = new EntityKey(guids, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 5);

            query.addKey(guid_key);

            List<MediaItem> found = MediaLibrary.getInstance().queryItems(query);

            if (found.size() > 0) {
                // Keyed by persistent ID, so items sharing an ID collapse to the last one put.
                HashMap<String, MediaItem> lut = new HashMap<>();

                for (MediaItem it: items) {
                    lut.put(it.getGlobalPersistentID(), it);
                }

                for (MediaItem src: found) {
                    MediaItem dst = lut.get(src.getGlobalPersistentID());

                    if (dst != null) {
                        dst.copyLocationFrom(src, false);

                        matched.add(dst);

                        cacheLocation(src);
                    }
                }

            }

        }

        return matched;
    }


    /**
     * When 50 entries are reached, the whole cache is dropped and started fresh rather than
     * evicting one. It therefore never holds more than 50.
     */
    private void cacheLocation(MediaItem item) {
        if (locationCache.size() >= 50)
            locationCache = new Locations();

        locationCache.add(new Location(item));
    }

    /**
     * Only items still without a name are tried, so GUID matches from the earlier step take
     * priority. A cached location within 0.5 of the item's coordinates is applied to it.
     */
    private List<MediaItem> applyCachedLocations(List<MediaItem> items) {
        List<MediaItem> applied = new ArrayList<>();

        for (MediaItem item: items) {
            if (item.getLocationName() == null) {
                Location loc = new Location(item);

                loc = locationCache.findNearby(loc, 0.5);

                if (loc != null) {
                    item.applyLocation(loc, false);

                    applied.add(item);
                }
            }
        }

        return applied;
    }

    /**
     * Only items that now carry a name are written back and queued. A name without city, region
     * and country is logged but still saved.
     */
    private void queueForResolution(MediaItem item) {
        if(item.getLocationName() != null) {
            if(item.getLocationCity() == null && item.getLocationRegion() == null && item.getLocationCountry() == null)
                Logger.warn("RP-MediaLibrary", "!!getplaces  EMPTY data for  : " + item);
            MediaLibrary.getInstance().updateItem(item);
            pendingItems.add(item);
        }
    }

    private void queueAll(List<MediaItem> items) {
        for (MediaItem item: items) {
            queueForResolution(item);
        }
    }

    private List<MediaItem> filterUnresolved(List<MediaItem> items) {
        List<MediaItem> filtered = new ArrayList<>(items.size());

        for (MediaItem item : items) {
            if (item.getLocationName() == null) {
                filtered.add(item);
            }
        }

        return filtered;
    }

    /**
     * GUID copying runs before the cache lookup, and the return value is whatever both steps left
     * unnamed.
     */
    private List<MediaItem> resolveAll(List<MediaItem> items) {
        queueAll(matchLocations(items));
        queueAll(applyCachedLocations(items));

        return filterUnresolved(items);
    }

    /**
     * Returns false only when the query found nothing, which makes the thread stop. For example,
     * 50 queried with 20 still unnamed sets pendingCount to 20 and returns true without posting.
     * 10 queried and all named sets it to 0 and posts pendingItems.
     */
    public boolean runResolutionPass() {
        List<MediaItem> items = queryUnresolvedItems();

        List<MediaItem> changes = resolveAll(items);

        int len = changes.size();

        setPendingCount(len);
        resetResolved();

        if (len > 0)
            onResolved(changes);
        else
        if (items.size() == 0)
            return false;
        else
            flushPendingItems();

        return true;
    }

    private void onResolved(List<MediaItem> items) {
    }

    /**
     * Keeps at most one pending timer; calls made while one is scheduled are ignored. The task
     * clears timer before starting, so that call can schedule a new one.
     */
    private void scheduleRetry(long timeout) {
        if (timer == null) {
            timer = new Timer();

            final HomeLocationResolver rp = this;

            timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        timer = null;

                        rp.startResolverIfIdle();
                    }
                }, timeout
            );
        }
    }

    /**
     * Example: if the thread stopped 1200 ms ago, a retry is scheduled in 3800 ms instead of
     * starting now. A new thread is created only when none exists or the last one has stopped.
     */
    public void startResolverIfIdle() {

        long now = System.currentTimeMillis();

        long dt = (now - lastRunTime);

        if (dt < 5000) {
            scheduleRetry(5000 - dt);

            return;
        }

        if (resolverThread == null || !resolverThread.isRunning()) {
            resolverThread = new ResolverThread();

            resolverThread.start();
        }
    }

    /**
     * Looks only in the nearby cache, using a temporary item built from the coordinates. A hit
     * becomes the new, persisted home location. A miss is kept for the thread only while
     * resolution is disabled.
     */
    public void resolveLocation(Location location) {
        MediaItem item = new MediaItem();

        item.setLatitude(location.getLatitude());
        item.setLongitude(location.getLongitude());

        List<MediaItem> items = new ArrayList<>(1);

        items.add(item);

        items = applyCachedLocations(items);

        if (items.size() > 0)
            setHomeLocation(new Location(items.get(0)));
        else
        if (!enabled)
            pendingLocation = location;
    }

    /**
     * Adds the count to resolvedCount, posts the list with this object as sender, then swaps in a
     * fresh list. Later additions therefore never reach the list already posted.
     */
    private void flushPendingItems() {
        int itemCount = pendingItems.size();

        if (itemCount > 0) {
            addResolved(itemCount);
            MediaLibraryNotification.post(pendingItems, this, null);

            pendingItems = new ArrayList<>(50);

            Logger.info("RP-MediaLibrary", "Resolved n = " + itemCount + " in suplemental GEO location lookup");

        }
    }

    private class ResolverThread extends Thread {
        private boolean running = true;

        public boolean isRunning() {
            return running;
        }

        /**
         * Recording the stop time here is what enforces the 5-second gap in startResolverIfIdle.
         */
        public void stopRunning() {
            running = false;

            lastRunTime = System.currentTimeMillis();
        }

        /**
         * The library having pending operations, or the app being in the background, makes the
         * loop sleep 5 s instead of resolving.
         */
        public boolean isBusy() {
            int pending = MediaLibrary.getInstance().getPendingOperationCount();

            return pending > 0 || inBackground;
        }

        @Override
        public void run() {
            try {
                // Run this thread at the lowest priority.
                setPriority(Thread.MIN_PRIORITY);

                // Don't start processing for 2.5 seconds.
                Thread.sleep(2500);

                // Each loop: apply any pending home location, back off while busy, otherwise wait
                // 3 s and run one pass. An empty pass stops the loop; otherwise the thread waits
                // on resolveLock while items remain pending.
                while(isRunning()) {
                    if (pendingLocation != null) {
                        Location loc = pendingLocation;

                        pendingLocation = null;

                        resolveLocation(loc);
                    }

                    if (isBusy())
                        Thread.sleep(5000);
                    else {
                        Thread.sleep(3000);

                        // The running flag is checked again after each sleep and pass, so a stop
                        // that happens during them ends the loop without another pass or wait.
                        if (!isRunning())
                            continue;

                        if (!runResolutionPass())
                            stopRunning();

                        if (!isRunning()) {
                            continue;
                        }

                        synchronized (resolveLock) {
                            while (!hasNoPending()) {
                                if (!isRunning())
                                    break;

                                resolveLock.wait();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupt during sleep or wait, ends the thread here
                // after logging.
                Logger.error("RP-MediaLibrary", "GEO Location Resolver thread failed with exception ", e);
            }
        }
    }


    /**
     * Synchronized so concurrent first calls create one instance and register the event-bus
     * observers once.
     */
    public static synchronized HomeLocationResolver getInstance() {
        if (instance == null)
            instance = new HomeLocationResolver();

        return instance;
    }


    public Location getHomeLocation() {
        return homeLocation;
    }

    /**
     * Writes to the automatic preference key even when the constructor read the manual one.
     */
    public void setHomeLocation(Location location) {
        Preferences.putObject("HomeLocation", location);

        homeLocation = location;
    }

    public boolean isResolverRunning() {
        return resolverThread != null && resolverThread.isRunning();
    }

    @Override
    public void handleNotification(String name, Object sender, Object userData) {
        switch (name) {
            case "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE":
                if (!(sender instanceof MediaLibraryNotification))
                    break;

                // Nothing is started while disabled, or while a thread already runs, since that
                // thread will query new items itself.
                if (!enabled || isResolverRunning())
                    break;

                boolean rerunResolver = false;

                List changes = ((MediaLibraryNotification)sender).getEntities();

                if (changes != null) {
                    for (Object entity: changes) {
                        if (entity instanceof MediaItem) {
                            MediaItem item = (MediaItem)entity;

                            // Let resolver run if we have an item with coordinates but without a location name.
                            if (item.getLongitude() != 0.0 && item.getLocationName() == null) {
                                Logger.info("RP-MediaLibrary", "We need to resolve more entities, since some were added without a name.");

                                rerunResolver = true;

                                break;
                            }
                        }
                    }
                }

                if (rerunResolver)
                    startResolverIfIdle();

                break;

            // These two flags only feed ResolverThread.isBusy; they neither stop nor start the
            // thread.
            case "app.suspend.background.activity":
                inBackground = true;
                break;

            case "app.resume.background.activity":
                inBackground = false;
                break;

        }
    }
}

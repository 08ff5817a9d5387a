package com.altarel.IMP.scanner;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.EventBus;

/**
 * Puts the photos and videos of the devices' folders into the media library. Each scan is
 * announced by "scanner.will.scan" and "scanner.did.scan" (data: scan.type 0 for a folder,
 * 1 for a rescan of all roots).
 */
public final class MediaScanner {

    private static final MediaScanner instance = new MediaScanner();

    private final Map<String, File> roots = new HashMap<>();
    private int imports;

    private MediaScanner() {
    }

    public static MediaScanner getInstance() {
        return instance;
    }

    /** The persistent id of the file at the path: its file URL. */
    public String persistentIdForPath(String path) {
        return URL.fromFile(new File(path)).toString();
    }

    public synchronized void addRoot(String deviceId, File root) throws IOException {
        roots.put(deviceId, root);
        scanDirectory(deviceId, root);
    }

    public synchronized void removeRoot(String deviceId) {
        roots.remove(deviceId);
    }

    /** Scans every root again. */
    public void rescan(Object options) {
        Map<String, File> current;
        synchronized (this) {
            current = new HashMap<>(roots);
        }
        for (Map.Entry<String, File> root : current.entrySet()) {
            scan(root.getKey(), root.getValue(), 1);
        }
    }

    /** Puts the folder's photos and videos in the library as items of the device. */
    public void scanDirectory(String deviceId, File dir) throws IOException {
        scan(deviceId, dir, 0);
    }

    private void scan(String deviceId, File dir, int scanType) {
        Map<String, Object> data = new HashMap<>();
        data.put("scan.type", scanType);
        EventBus.getInstance().post("scanner.will.scan", data, this);
        List<MediaItem> items = new ArrayList<>();
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                MediaItem item = MediaFileScanner.createItem(file.getPath(), null, persistentIdForPath(file.getPath()));
                if (item != null) {
                    items.add(item);
                }
            }
        }
        MediaLibrary library = MediaLibrary.getInstance();
        if (library != null && !items.isEmpty()) {
            try {
                library.insert(deviceId, null, items, null, null, null, 2, null);
            } catch (AbortedException ignored) {
            }
        }
        EventBus.getInstance().post("scanner.did.scan", data, this);
    }

    /** The item of the file at the path (collage6: a photo edited for a collage cell); its id from the path when none is given. */
    public static MediaItem scanItem(String path, String mimeType, String persistentId) {
        return MediaFileScanner.createItem(path, mimeType, persistentId != null ? persistentId : instance.persistentIdForPath(path));
    }

    /** The library entity whose file is at the path, or null. */
    public MediaEntity entityForPath(String path) {
        MediaLibrary library = MediaLibrary.getInstance();
        if (library == null) {
            return null;
        }
        GroupQuery query = new GroupQuery(0);
        query.addFilter(new EntityKey(URL.fromFile(new File(path)), MediaItem.assetUrl, EntityKey.EQUALS));
        List<MediaEntity> found = library.query(query);
        return found.isEmpty() ? null : found.get(0);
    }

    /** 1 when the path lies in one of the scanned roots, 0 otherwise. */
    public synchronized int localFileLocationForPath(String path, boolean create) {
        for (File root : roots.values()) {
            String rootPath = root.getPath();
            if (path.equals(rootPath) || path.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
                return 1;
            }
        }
        return 0;
    }

    public synchronized void beginImport() {
        imports++;
    }

    public synchronized void endImport() {
        imports--;
    }

    /** The scanner needs nothing of the host to start: its roots come from the devices. */
    public static void initialize(android.content.Context context) {
    }

    /** Forgets the roots; the devices add them again when they start. */
    public static void release() {
        synchronized (instance) {
            instance.roots.clear();
        }
    }
}

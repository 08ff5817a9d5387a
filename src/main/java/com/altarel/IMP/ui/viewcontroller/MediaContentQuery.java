package com.altarel.IMP.ui.viewcontroller;

import android.os.Handler;
import android.os.Looper;

import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs a MediaContentQueryDescriptor against the media library off the UI thread and tells its
 * observer, on the UI thread, when it begins and what it found. The descriptor's source type 1 asks
 * for media items (others for groups); its field set filters, its device and its property mask (a
 * mask of device types) narrow the entities; reverse turns the order around; offset and count cut
 * the range. The result is one unsectioned list. A cancelled query tells nothing more.
 */
public final class MediaContentQuery {

    public interface Observer {
        void mediaContentQueryWillBegin(MediaContentQuery query);

        void mediaContentQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result, Exception error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Observer observer;
    private Object userData;
    private MediaContentQueryDescriptor descriptor;
    private boolean refreshing;
    private volatile boolean cancelled;

    public void setObserver(Observer observer, Object userData) {
        this.observer = observer;
        this.userData = userData;
    }

    public void setDescriptor(MediaContentQueryDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** A refresh of results already shown (the observer shows no progress for it). */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void start() {
        if (observer != null) {
            observer.mediaContentQueryWillBegin(this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaContentQueryResult result = null;
                Exception error = null;
                try {
                    result = new MediaContentQueryResult(queryEntities(), null);
                } catch (Exception e) {
                    error = e;
                    result = new MediaContentQueryResult();
                }
                final MediaContentQueryResult found = result;
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && observer != null) {
                            observer.mediaContentQueryDidEnd(MediaContentQuery.this, found, failure);
                        }
                    }
                });
            }
        }, "MediaContentQuery").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private List<MediaEntity> queryEntities() {
        GroupQuery query = new GroupQuery(descriptor.getSourceType() == 1 ? 0 : 1);
        for (EntityKey key : descriptor.getFieldSet()) {
            query.addKey(key);
        }
        if (descriptor.getDevice() != null) {
            query.addKey(new EntityKey(descriptor.getDevice().getDeviceId(), MediaEntity.PROPERTY_DEVICE_ID, EntityKey.EQUALS));
        }
        List<MediaEntity> entities = new ArrayList<MediaEntity>();
        for (Object found : MediaLibrary.getInstance().query(query)) {
            MediaEntity entity = (MediaEntity) found;
            if ((entity.getDeviceTypeMask() & descriptor.getPropertyMask()) != 0) {
                entities.add(entity);
            }
        }
        if (descriptor.isReverse()) {
            Collections.reverse(entities);
        }
        int from = Math.min(descriptor.getOffset(), entities.size());
        int to = descriptor.getCount() > 0 ? Math.min(entities.size(), from + descriptor.getCount()) : entities.size();
        return new ArrayList<MediaEntity>(entities.subList(from, to));
    }
}

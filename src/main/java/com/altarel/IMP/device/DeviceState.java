package com.altarel.IMP.device;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.PhotoCollageViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the current invocation from the RealTimes SDK: the options the caller gave (e.g.
 * "option_collage_display_context", "option_editor_save_button_text_id") and the items the editors
 * made for it.
 */
public final class DeviceState {

    private static final DeviceState instance = new DeviceState();

    private final Map<String, Object> options = new HashMap<>();
    private final List<MediaItem> items = new ArrayList<>();

    private DeviceState() {
    }

    public static DeviceState getInstance() {
        return instance;
    }

    /** The caller's option of that name, or null. */
    public synchronized Object getOption(String name) {
        return options.get(name);
    }

    /** What the collage editor edits: a collage unless the caller asked for a stickered photo. */
    public PhotoCollageViewer.CollageDisplayContext getCollageDisplayContext() {
        Object context = getOption("option_collage_display_context");
        return context instanceof PhotoCollageViewer.CollageDisplayContext
                ? (PhotoCollageViewer.CollageDisplayContext) context : PhotoCollageViewer.CollageDisplayContext.COLLAGE;
    }

    public synchronized void recordItem(MediaItem item) {
        items.add(item);
    }

    /** The items made for the caller so far. */
    public synchronized List<MediaItem> getRecordedItems() {
        return new ArrayList<>(items);
    }
}

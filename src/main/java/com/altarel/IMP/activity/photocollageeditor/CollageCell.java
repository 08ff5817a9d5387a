package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A cell as the collage editor handles it (the layout's CellData).
 */
public class CollageCell extends CellData {

    public CollageCell(RectF frame, MediaItem item) {
        super(frame, item);
    }

    public CollageCell(CellData other) {
        super(other);
    }
}

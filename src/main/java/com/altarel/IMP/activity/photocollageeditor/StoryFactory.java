package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the collage layouts for a set of items (1 to 9): every way of splitting the collage into
 * up to 3 equal rows (or columns) of up to 3 equal cells each that holds exactly one cell per item.
 * A layout is named after its split, e.g. "r21" (a row of 2 over a row of 1) or "c12".
 */
public final class StoryFactory {

    private static final int MAX_CELLS = 9;
    private static final float DEFAULT_BORDER_WIDTH = 0.02f;
    private static final float DEFAULT_SPACING = 0.02f;
    private static final float DEFAULT_MARGIN = 0.05f;

    private static final StoryFactory instance = new StoryFactory();

    private StoryFactory() {
    }

    public static StoryFactory getInstance() {
        return instance;
    }

    /** The first layout for the items (the first 9 of them), with the default white border. */
    public InfoListener createLayout(List<MediaItem> items) {
        items = items.subList(0, Math.min(MAX_CELLS, items.size()));
        PhotoCollageBorder border = new PhotoCollageBorder(new PhotoCollageBorder.BorderColor(0xFFFFFFFF),
                DEFAULT_BORDER_WIDTH, 0);
        return createLayouts(items, border, DEFAULT_SPACING, DEFAULT_MARGIN).get(0);
    }

    /**
     * Every layout for the layout's items, with its border, spacing and margin. The one of the
     * same name is the given layout itself, cell framing kept.
     */
    public List<InfoListener> prepareLayout(InfoListener layout) {
        List<MediaItem> items = new ArrayList<>(layout.getCellCount());
        for (int i = 0; i < layout.getCellCount(); i++) {
            items.add(layout.getCell(i).item);
        }
        List<InfoListener> layouts = createLayouts(items, layout.getBorder(), layout.getSpacing(), layout.getMargin());
        for (int i = 0; i < layouts.size(); i++) {
            if (layouts.get(i).getName().equals(layout.getName())) {
                layouts.set(i, layout);
            }
        }
        return layouts;
    }

    private List<InfoListener> createLayouts(List<MediaItem> items, PhotoCollageBorder border, float spacing, float margin) {
        List<int[]> splits = new ArrayList<>();
        split(items.size(), new int[0], splits);
        List<InfoListener> layouts = new ArrayList<>();
        for (int[] split : splits) {
            layouts.add(build("r", split, items, border, spacing, margin));
        }
        for (int[] split : splits) {
            // Columns of one cell each, or a single column, are rows already made.
            boolean distinct = false;
            for (int part : split) {
                distinct |= part > 1;
            }
            if (distinct && split.length > 1) {
                layouts.add(build("c", split, items, border, spacing, margin));
            }
        }
        return layouts;
    }

    /** Splits count into up to 3 parts of 1 to 3. */
    private static void split(int count, int[] parts, List<int[]> out) {
        if (count == 0) {
            out.add(parts);
            return;
        }
        if (parts.length == 3) {
            return;
        }
        for (int part = Math.min(3, count); part >= 1; part--) {
            int[] next = new int[parts.length + 1];
            System.arraycopy(parts, 0, next, 0, parts.length);
            next[parts.length] = part;
            split(count - part, next, out);
        }
    }

    private static InfoListener build(String kind, int[] split, List<MediaItem> items, PhotoCollageBorder border,
                                      float spacing, float margin) {
        StringBuilder name = new StringBuilder(kind);
        List<CollageCell> cells = new ArrayList<>();
        int next = 0;
        for (int line = 0; line < split.length; line++) {
            name.append(split[line]);
            float lineStart = (float) line / split.length;
            float lineEnd = (float) (line + 1) / split.length;
            for (int i = 0; i < split[line]; i++) {
                float start = (float) i / split[line];
                float end = (float) (i + 1) / split[line];
                RectF frame = kind.equals("r") ? new RectF(start, lineStart, end, lineEnd)
                        : new RectF(lineStart, start, lineEnd, end);
                cells.add(new CollageCell(frame, items.get(next++)));
            }
        }
        return new InfoListener(name.toString(), cells, new PhotoCollageBorder(border), spacing, margin);
    }
}

/*
 * Builds a palette from a colour histogram and answers nearest-colour lookups. Boxes are arrays of
 * distinct colours, and each round splits one box in two. Splitting stops at maxColors boxes or
 * when every box holds a single colour, so there is at least one palette entry even for an empty
 * histogram. getIndex caches each answer, locking the cache only while reading or writing it.
 */
package com.altarel.IMP.animation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a palette of at most maxColors colours for a histogram by median cut: the box of colours
 * with the widest channel range is split at its pixel median until there are maxColors boxes, and
 * each box gives the pixel-weighted mean of its colours. Maps any colour to its nearest palette
 * entry (thread-safe: frames are quantized in parallel).
 */
public class MedianCutQuantizer {

    private final int[] palette;
    private final Map<Integer, Integer> indexCache = new HashMap<>();

    public MedianCutQuantizer(ColorHistogram histogram, int maxColors) {
        List<Integer[]> boxes = new ArrayList<>();
        int[] colors = histogram.getColors();
        Integer[] all = new Integer[colors.length];
        for (int i = 0; i < colors.length; i++) {
            all[i] = colors[i];
        }
        boxes.add(all);
        while (boxes.size() < maxColors) {
            int widest = -1;
            int widestChannel = 0;
            int widestRange = 0;
            for (int i = 0; i < boxes.size(); i++) {
                Integer[] box = boxes.get(i);
                // A single-colour box can't split. A box of two or more distinct colours always
                // has a range above 0 in some channel, so widest stays -1 only once every box
                // holds one colour.
                if (box.length < 2) {
                    continue;
                }
                for (int channel = 0; channel < 3; channel++) {
                    int range = range(box, channel);
                    // The comparison is strict, so on ties the earlier box and the lower channel
                    // (red, green, blue) win.
                    if (range > widestRange) {
                        widestRange = range;
                        widest = i;
                        widestChannel = channel;
                    }
                }
            }
            if (widest < 0) {
                break;
            }
            Integer[] box = boxes.remove(widest);
            // Channel 0 is red at bit 16, channel 1 green at bit 8 and channel 2 blue at bit 0.
            final int shift = 16 - 8 * widestChannel;
            Arrays.sort(box, Comparator.comparingInt(rgb -> (rgb >> shift) & 0xFF));
            long total = 0;
            for (Integer rgb : box) {
                total += histogram.getCount(rgb);
            }
            long seen = 0;
            int split = 1;
            // The split falls after the first colour at which the pixels seen reach half the box
            // total, but never after the last colour, so both halves keep a colour. For counts 1,
            // 1, 6, seen becomes 1 and then 2, neither reaching half of 8, so split ends at 2.
            for (int i = 0; i < box.length - 1; i++) {
                seen += histogram.getCount(box[i]);
                split = i + 1;
                if (seen * 2 >= total) {
                    break;
                }
            }
            boxes.add(Arrays.copyOfRange(box, 0, split));
            boxes.add(Arrays.copyOfRange(box, split, box.length));
        }
        palette = new int[boxes.size()];
        for (int i = 0; i < boxes.size(); i++) {
            // The sums are long because a channel value times pixel counts, added over many
            // colours, can pass the int range.
            long r = 0, g = 0, b = 0, n = 0;
            for (Integer rgb : boxes.get(i)) {
                int count = histogram.getCount(rgb);
                r += (long) ((rgb >> 16) & 0xFF) * count;
                g += (long) ((rgb >> 8) & 0xFF) * count;
                b += (long) (rgb & 0xFF) * count;
                n += count;
            }
            // Integer division truncates each mean; only an empty box gives black.
            palette[i] = n == 0 ? 0 : (int) ((r / n) << 16 | (g / n) << 8 | (b / n));
        }
    }

    private static int range(Integer[] box, int channel) {
        int shift = 16 - 8 * channel;
        int min = 255, max = 0;
        for (Integer rgb : box) {
            int value = (rgb >> shift) & 0xFF;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return max - min;
    }

    /** The palette's RGB colours. */
    public int[] getPalette() {
        return palette;
    }

    /** The index of the palette colour nearest to the colour (alpha dropped). */
    public int getIndex(int color) {
        int rgb = color & 0xFFFFFF;
        synchronized (indexCache) {
            Integer cached = indexCache.get(rgb);
            if (cached != null) {
                return cached;
            }
        }
        // Uses squared RGB distance, and ties keep the lower index. The lock is not held here, so
        // two threads may both compute the same colour and store the same result.
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = ((palette[i] >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            int dg = ((palette[i] >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            int db = (palette[i] & 0xFF) - (rgb & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        synchronized (indexCache) {
            indexCache.put(rgb, best);
        }
        return best;
    }
}

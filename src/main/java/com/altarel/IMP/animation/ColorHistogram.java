package com.altarel.IMP.animation;

import java.util.HashMap;
import java.util.Map;

/**
 * How many pixels have each RGB colour (alpha dropped). Histograms of several frames merge into
 * one, and reduce(bits) keeps the top bits of each channel so that near colours count together.
 */
public class ColorHistogram {

    private final Map<Integer, Integer> counts;

    private ColorHistogram(Map<Integer, Integer> counts) {
        this.counts = counts;
    }

    public ColorHistogram(int[] pixels) {
        this(new HashMap<Integer, Integer>());
        for (int pixel : pixels) {
            add(pixel & 0xFFFFFF, 1);
        }
    }

    private void add(int rgb, int count) {
        Integer old = counts.get(rgb);
        counts.put(rgb, old == null ? count : old + count);
    }

    public static ColorHistogram merge(ColorHistogram first, ColorHistogram second) {
        ColorHistogram merged = new ColorHistogram(new HashMap<>(first.counts));
        for (Map.Entry<Integer, Integer> entry : second.counts.entrySet()) {
            merged.add(entry.getKey(), entry.getValue());
        }
        return merged;
    }

    /**
     * Keeps bits bits of each channel: a colour stands for its bucket's middle, so with 5 bits
     * red 0x37 (55) becomes 0x34 (52).
     */
    public ColorHistogram reduce(int bits) {
        int shift = 8 - bits;
        int mask = (0xFF >> shift) << shift;
        int half = shift > 0 ? 1 << (shift - 1) : 0;
        ColorHistogram reduced = new ColorHistogram(new HashMap<Integer, Integer>());
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            int rgb = entry.getKey();
            int r = ((rgb >> 16) & mask) | half;
            int g = ((rgb >> 8) & mask) | half;
            int b = (rgb & mask) | half;
            reduced.add((r << 16) | (g << 8) | b, entry.getValue());
        }
        return reduced;
    }

    public int[] getColors() {
        int[] colors = new int[counts.size()];
        int i = 0;
        for (Integer rgb : counts.keySet()) {
            colors[i++] = rgb;
        }
        return colors;
    }

    public int getCount(int rgb) {
        Integer count = counts.get(rgb);
        return count == null ? 0 : count;
    }
}

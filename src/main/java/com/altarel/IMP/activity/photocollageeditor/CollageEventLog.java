/*
 * Collects one editor session's facts in fields, each written by its own setter in any order and
 * any number of times with the last value kept, and renders them as one line of key=value text in
 * toString. Only the session length is computed: begin stamps the start, and toString measures
 * from that stamp at the moment it is called.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The summary of one collage editor session, recorded with the event tracker when the editor
 * hides: where it was opened from, what the user changed and how long it was open.
 */
final class CollageEventLog {
    /**
     * Wall-clock start in milliseconds, written by begin; it stays 0 until begin runs, so
     * toString's seconds are a session length only after begin.
     */
    private long beginTime;
    private String entryPoint;
    private boolean completed;
    private boolean hadEdits;
    private boolean stickerAdded;
    private boolean stickerSessionEnded;
    private boolean navigated;
    private boolean gesturesUsed;
    private boolean cellsChanged;
    private boolean borderColored;
    private String borderColor;
    private int borderWidth;
    private int spacing;
    private int cellCount;
    private int selectedTotal;
    private int deselectedTotal;
    private int stickersAdded;
    /**
     * Both lists start empty, so toString prints [] for them when their setters never ran.
     */
    private List<String> groupNames = new ArrayList<>();
    private List<Integer> stickerIds = new ArrayList<>();

    /**
     * Calling it again restarts the count; the other fields keep their values.
     */
    void begin() {
        beginTime = System.currentTimeMillis();
    }

    void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    void setCompleted(boolean completed) {
        this.completed = completed;
    }

    void setHadEdits(boolean hadEdits) {
        this.hadEdits = hadEdits;
    }

    void setStickerAdded(boolean stickerAdded) {
        this.stickerAdded = stickerAdded;
    }

    void setStickerSessionEnded(boolean stickerSessionEnded) {
        this.stickerSessionEnded = stickerSessionEnded;
    }

    void setNavigated(boolean navigated) {
        this.navigated = navigated;
    }

    void setGesturesUsed(boolean gesturesUsed) {
        this.gesturesUsed = gesturesUsed;
    }

    void setCellsChanged(boolean cellsChanged) {
        this.cellsChanged = cellsChanged;
    }

    void setBorderColored(boolean borderColored) {
        this.borderColored = borderColored;
    }

    void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    void setCellCount(int cellCount) {
        this.cellCount = cellCount;
    }

    void setSelectedTotal(int selectedTotal) {
        this.selectedTotal = selectedTotal;
    }

    void setDeselectedTotal(int deselectedTotal) {
        this.deselectedTotal = deselectedTotal;
    }

    void setStickersAdded(int stickersAdded) {
        this.stickersAdded = stickersAdded;
    }

    /**
     * Copies the list, so later changes to the caller's list don't reach the log; a null list
     * throws NullPointerException from the ArrayList constructor.
     */
    void setGroupNames(List<String> groupNames) {
        this.groupNames = new ArrayList<>(groupNames);
    }

    void setStickerIds(List<Integer> stickerIds) {
        this.stickerIds = new ArrayList<>(stickerIds);
    }

    @Override
    public String toString() {
        // Integer division truncates the elapsed time: 90,999 ms since begin prints seconds=90.
        // Each call reads the clock again, so two calls can print different lengths.
        return "collage session entry=" + entryPoint + " seconds=" + (System.currentTimeMillis() - beginTime) / 1000
                + " completed=" + completed + " edits=" + hadEdits + " cells=" + cellCount + " cellsChanged=" + cellsChanged
                + " selected=" + selectedTotal + " deselected=" + deselectedTotal + " navigated=" + navigated
                + " gestures=" + gesturesUsed + " stickerAdded=" + stickerAdded + " stickerSessionEnded=" + stickerSessionEnded
                + " stickers=" + stickersAdded + " groups=" + groupNames + " stickerIds=" + stickerIds
                + " borderColored=" + borderColored + " borderColor=" + borderColor + " borderWidth=" + borderWidth
                + " spacing=" + spacing;
    }
}

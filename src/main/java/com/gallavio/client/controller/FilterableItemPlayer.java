package com.gallavio.client.controller;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.LogUtils;

public abstract class FilterableItemPlayer extends ItemPlayer {

    private static final String TAG_LOG = "FilterableItemPlayer";

    public FilterableItemPlayer(RefreshablePlugin source, int flags, Configuration configuration) {
        super(source, flags, configuration);
    }

    /**
     * Takes |offset| steps in the direction of its sign. A step counts only when the item at the
     * new position passes canPlayAll. An undefined position is returned unchanged. An offset of 0
     * returns a new position at the same index.
     */
    @Override
    protected Playback.ScriptPosition offsetPosition(Playback.ScriptPosition position, int offset) {
        Playback.ScriptPosition res = position;
        if (position.isUndefined()) {
            return res;
        }
        int pos = position.getIndex().intValue();
        int step = offset < 0 ? -1 : 1;
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace(TAG_LOG,
                        "Compute position: start position is " + pos + ", offset is " + offset + ", step is " + step);
        }

        // We advance step by step and then check if the item corresponding to
        // the position matches the filter criteria. If the filter is matched
        // we continue otherwise we apply the step again
        int cnt = 0;
        // Starts from a copy so the position passed in is never returned as the result.
        res = playback.new ScriptPosition(pos);
        while (cnt != Math.abs(offset)) {
            res = super.offsetPosition(res, step);

            if (LogUtils.isLoggable(3)) {
                LogUtils.trace(TAG_LOG,
                    "Compute position for " + (plugin != null ? plugin.getDisplayName() : "<null source>")  + ": after step new position is " + res.getIndex().toString());
            }

            if (canPlayAll(playback.getItemAt(res))) {
                cnt++;
            }
            if (res.getIndex().equals(position.getIndex()) && cnt == 0) {
                // We went through the entire list and we haven't found
                // anything, we break otherwise we may end up with an infinite
                // loop
                res = super.offsetPosition(res, step);
                break;
            }
        }
        LogUtils.trace(TAG_LOG,
                    "Compute position: returning " + res.getIndex());
        return res;
    }

}

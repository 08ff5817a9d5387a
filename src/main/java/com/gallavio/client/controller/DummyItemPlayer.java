/*
 * A placeholder item player built with status -2. stop and prepare keep the status at -2, and
 * prepare returns false. seek delegates to the superclass and then reports status -2 with the
 * delta. load logs an error, sets status 0 and returns true.
 */
package com.gallavio.client.controller;

import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.LogUtils;

public class DummyItemPlayer extends ItemPlayer {
    
    public DummyItemPlayer(RefreshablePlugin p, Configuration configuration) {
        super(p, -2, configuration);
    }

    @Override
    public void stop() {
        setStatus(-2);
    }

    @Override
    public void seek(Playback.ScriptPosition position, int delta) {
        super.seek(position,delta);
        updateStatus(-2, delta);
    }



    @Override
    public boolean prepare() {
        setStatus(-2);
        return false;
    }

    @Override
    public boolean load(ScreenView sc) {
        LogUtils.error("NoItemPlayer", "This dummy player cannot play");
        setStatus(0);
        return true;
    }
}

package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.search.MusicSearchHintsRepository;
import com.gallavio.search.SearchHintsRepository;

/**
 * Music section: the pages of the music source (plugin 512), with music search hints.
 */
public class MusicScreen extends SourcePagerActivity {

    @Override
    protected int getPluginId() {
        return 512;
    }

    @Override
    protected SearchHintsRepository createSearchHintHandler() {
        return new MusicSearchHintsRepository();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MUSIC_SCREEN;
    }
}

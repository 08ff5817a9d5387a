package com.gallavio.client.controller;

import android.content.Intent;

import app.sync.refresh.RefreshablePlugin;

import java.util.List;

/**
 * Receives activity results, and creates a collage from items selected on a source.
 * createSelectionCollage reports whether it started.
 */
public interface ActivityResultListener {
    
    void onActivityResult(int requestCode, int resultCode, Intent data);
    
    boolean createSelectionCollage(List<Long> items, RefreshablePlugin source);
}

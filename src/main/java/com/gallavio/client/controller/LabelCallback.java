package com.gallavio.client.controller;

import android.content.Intent;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.Label;

import java.util.List;

/**
 * Receives label selection, the selected items to play as a montage, and activity results
 * forwarded from Android.
 */
public interface LabelCallback {

    void onLabelSelected(Label label);

    boolean playSelectionMontage(List<Long> items, RefreshablePlugin source);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}

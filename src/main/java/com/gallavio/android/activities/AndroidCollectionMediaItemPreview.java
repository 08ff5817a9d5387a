/*
 * Media-item preview that toggles the system bars on a single tap. onCreate starts with the bars
 * shown and hides the bottom toolbar. A listener on the decor view records whether the fullscreen
 * flag is set and shows or hides the action bar to match. Taps choose the next mode from that
 * recorded state, so systemUiVisible changes only through the listener, not when a mode is
 * applied.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.ActionMenuView;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.zefiro.R;

public class AndroidCollectionMediaItemPreview extends CollectionItemPreviewActivity
        implements GallavioSubsamplingScaleImageView.SingleTapListener {

    /**
     * Starts true to match exitImmersiveMode in onCreate; after that, only the visibility listener
     * updates it.
     */
    private boolean systemUiVisible = true;
    private ActionMenuView bottomToolbar;

    @Override
    protected int getLayoutResId() {
        return R.layout.actocollectionitempreview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitImmersiveMode();
        hideBottomToolbar();
        registerUiVisibilityListener();
    }

    private void hideBottomToolbar() {
        bottomToolbar = findViewById(R.id.bottomtoolbar);
        bottomToolbar.setVisibility(View.GONE);
    }

    private void registerUiVisibilityListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The bars count as visible when the fullscreen bit is clear, whatever the other
                // flags are.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    systemUiVisible = true;
                } else {
                    systemUiVisible = false;
                }
                // The action bar follows the system bars so both hide and show together.
                updateActionBar(systemUiVisible);
            }
        });
    }

    @Override
    public void onSingleTap() {
        toggleSystemUi();
    }

    private void toggleSystemUi() {
        // Reads the state the listener last recorded, so a tap before any callback assumes the
        // bars are visible.
        if (systemUiVisible) {
            enterImmersiveMode();
        } else {
            exitImmersiveMode();
        }
    }

    private void enterImmersiveMode() {
        Window window = getWindow();
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(1798);
    }

    private void exitImmersiveMode() {
        Window window = getWindow();
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(1792);
    }

    private void updateActionBar(boolean systemUiVisible) {
        if (systemUiVisible) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID;
    }
}

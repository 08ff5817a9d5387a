/*
 * Opens a full-screen preview of one media item. The caller builds the launch intent with
 * createIntent and a Config that carries the item as JSON. The activity adds a
 * MediaItemPreviewFragment, which reads that same extra back, and exposes the fragment to its base
 * class through getPreviewFragment.
 */
package com.gallavio.ui.itempreviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.media.model.Item;
import com.gallavio.zefiro.R;

import app.fragments.FragmentHelper;
import preview.BaseScreenActivity;

import java.io.Serializable;

public class MediaItemPreviewActivity extends BaseScreenActivity {

    private BaseFragment previewFragment;

    public static Intent createIntent(Context context, Config config) {
        Intent intent = new Intent(context, MediaItemPreviewActivity.class);
        // This key must match the one MediaItemPreviewFragment reads in its onCreate.
        intent.putExtra("MediaItemPreviewActivity_config", config);
        return intent;
    }

    @Override
    protected BaseFragment getPreviewFragment() {
        return previewFragment;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("");

        MediaItemPreviewFragment fragment = (MediaItemPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.preview_fragment_container);

        if (fragment == null) {
            fragment = MediaItemPreviewFragment.newInstance();
            FragmentHelper.INSTANCE.addFragment(
                    getSupportFragmentManager(),
                    fragment,
                    R.id.preview_fragment_container
            );
        }

        // Set on every creation, whether the fragment was just added or restored, so
        // getPreviewFragment returns null only before onCreate.
        previewFragment = fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_ITEM_SCREEN_ID;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_media_item_preview;
    }

    /**
     * Holds the item as a JSON string, so only that string is serialized into the Intent extra.
     */
    public static class Config implements Serializable {

        private final String jsonOfItemObject;

        private Config(Item item) {
            jsonOfItemObject = JsonParserImpl.createDefault().toJson(item);
        }

        public static Config createForItem(Item item) {
            return new Config(item);
        }

        /**
         * Parses the stored JSON on each call, so every call builds its Item anew from the same
         * text.
         */
        public Item getItem() {
            return JsonParserImpl.createDefault()
                    .fromJson(jsonOfItemObject, Item.class);
        }
    }
}

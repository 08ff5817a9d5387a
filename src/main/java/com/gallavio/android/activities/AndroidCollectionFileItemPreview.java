/*
 * File-item preview screen that only supplies the layout and screen ID
 * CollectionItemPreviewActivity asks for; its onCreate adds nothing beyond the base call.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

import android.os.Bundle;

import com.gallavio.zefiro.R;

public class AndroidCollectionFileItemPreview extends CollectionItemPreviewActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.actcollectionfileitem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID;
    }
}

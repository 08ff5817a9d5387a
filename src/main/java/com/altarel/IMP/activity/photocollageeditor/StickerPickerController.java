/*
 * onCreateContentView reads StickerLibrary's current groups once and lays each group's stickers
 * out in rows of four buttons. A click stores the sticker in selectedSticker before dismissing, so
 * getSelectedSticker returns a sticker only after a result of 1.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;

import app.res.StringResIds;

/**
 * Lets the user pick a sticker of the library's groups (StickerLibrary): a picked sticker ends the
 * picker with 1, Cancel with 0.
 */
public final class StickerPickerController extends ViewController {

    private Sticker selectedSticker;

    public Sticker getSelectedSticker() {
        return selectedSticker;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // Each button is a square a fifth of the screen width across, so a row of four leaves a
        // fifth spare.
        int size = getResources().getDisplayMetrics().widthPixels / 5;
        for (StickerGroup group : StickerLibrary.getStickerGroups()) {
            LinearLayout row = null;
            for (final Sticker sticker : group.getStickers()) {
                // row is null at each group's start, so groups never share a row; a group of 6
                // gives rows of 4 and 2.
                if (row == null || row.getChildCount() == 4) {
                    row = new LinearLayout(getContext());
                    list.addView(row);
                }
                ImageButton button = new ImageButton(getContext());
                button.setImageDrawable(stickerDrawable(sticker));
                button.setContentDescription(sticker.getName());
                button.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedSticker = sticker;
                        dismiss(1);
                    }
                });
                row.addView(button, new LinearLayout.LayoutParams(size, size));
            }
        }
        // Groups with no stickers add no rows, so the message shows whenever no group holds a
        // sticker, including when there are no groups at all.
        if (list.getChildCount() == 0) {
            TextView empty = new TextView(getContext());
            empty.setText(StringResIds.noStickersText);
            list.addView(empty);
        }
        return scrollingWithCancel(list);
    }

    private Drawable stickerDrawable(Sticker sticker) {
        if (sticker.getResourcePath() != null) {
            // A file path wins over the resource id; Drawable.createFromPath returns null for a
            // file it can't read or decode, which leaves the button without an image.
            return Drawable.createFromPath(sticker.getResourcePath());
        }
        return ContextCompat.getDrawable(getContext(), sticker.getResourceId());
    }
}

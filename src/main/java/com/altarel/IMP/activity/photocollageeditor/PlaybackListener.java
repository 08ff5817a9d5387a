package com.altarel.IMP.activity.photocollageeditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.io.FileNotFoundException;


/**
 * Lets the user pick one of the collage's items to open in the media editor (only photos when
 * editable). A pick ends it with 1; when saving is on and the picked item has no file on the
 * device, getError tells why it can't be edited. Cancel ends it with 0.
 */
public final class PlaybackListener extends ViewController {

    private PhotoCollage collage;
    private boolean editable;
    private boolean saveEnabled;
    private MediaItem selectedItem;
    private Exception error;

    public void setCollage(PhotoCollage collage) {
        this.collage = collage;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setSaveEnabled(boolean saveEnabled) {
        this.saveEnabled = saveEnabled;
    }

    public MediaItem getSelectedItem() {
        return selectedItem;
    }

    public Exception getError() {
        return error;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        for (final MediaItem item : collage.getItems()) {
            if (editable && !item.isPhoto()) {
                continue;
            }
            ImageView thumbnail = new ImageView(getContext(), null);
            thumbnail.setImageURL(item.getAssetUrl() != null ? item.getAssetUrl() : item.getArtworkURL());
            thumbnail.setContentDescription(item.getTitle());
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick(item);
                }
            });
            list.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
        }
        return scrollingWithCancel(list);
    }

    private void pick(MediaItem item) {
        selectedItem = item;
        if (saveEnabled && (item.getAssetUrl() == null || !item.getAssetUrl().toFile().isFile())) {
            error = new FileNotFoundException(String.valueOf(item.getAssetUrl()));
        }
        dismiss(1);
    }
}

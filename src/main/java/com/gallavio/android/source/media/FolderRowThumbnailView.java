/*
 * Folder entry drawn in row form. createImageView inflates the row layout, keeps the name, icon
 * and highlight overlay, installs the touch handler and returns the icon as the image the base
 * class manages. setFolder shows the name and picks one of two icon resources by the folder's
 * magic flag; no bitmap is loaded for a folder. The fields stay null until createImageView has
 * run, so setFolder, setViewEnabled and setHighlighted depend on it having been called.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.source.FolderInfo;
import com.gallavio.zefiro.R;

import ui.FolderItemView;

public class FolderRowThumbnailView extends MediaBaseThumbnailView 
                                    implements FolderItemView {
    
    private FolderInfo folder;

    private TextView nameView;
    private ImageView icon;
    
    private FrameLayout highlightView;

    public FolderRowThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    public FolderInfo getFolder(){
        return folder;
    }

    @Override
    public void setFolder(FolderInfo folder){
        this.folder = folder;
        // A null folder shows an empty name and the non-magic icon.
        String folderName = folder != null ? folder.getName() : "";
        nameView.setText(folderName);
        icon.setImageResource(folder != null && folder.isMagic() ? 2131232418 : 2131231367);
    }

    @Override
    public void setHighlighted(final boolean highlighted){
        // A released view is left alone; the visibility change is posted through runOnUi.
        if (!isReleased()) {
            runOnUi(new Runnable() {
                public void run() {
                    highlightView.setVisibility(highlighted ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // Disabled rows show the icon at alpha 127, about half of the full 255.
        icon.setAlpha(enabled ? 255 : 127);
        nameView.setTextColor(getResources().getColor(enabled ? 
            R.color.folder_rowthumb_text
          : R.color.folder_rowthumb_text_disabled));
        // A disabled row swallows touches; each call installs a new listener object.
        setOnTouchListener(enabled ? new TouchHandler() : new BlockingTouchListener());
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        View rowLayout =
          LayoutInflater.from(getContext()).inflate(R.layout.vwfolderrowthumbnail, null);
        nameView = (TextView)rowLayout.findViewById(R.id.folderrowthumbnail_name);
        icon = (ImageView) rowLayout.findViewById(R.id.folderrowthumbnail_icon);
        highlightView = (FrameLayout) rowLayout.findViewById(R.id.rowlayout_overlay_highlighted);
        addView(rowLayout);
        setOnTouchListener(new TouchHandler());
        return icon;
    }

    @Override
    protected Bitmap loadProviderBitmap(long id) {
        // Folders have no provider bitmap; null is returned for every id.
        return null;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // Same resource as the non-magic folder icon that setFolder uses.
        return 2131231367;
    }
}

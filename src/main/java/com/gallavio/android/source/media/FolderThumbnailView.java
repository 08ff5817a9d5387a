/*
 * Folder entry drawn as a square tile. createImageView inflates the tile layout, keeps the name,
 * icon and highlight overlay, installs the touch handler and returns the icon as the image the
 * base class manages. setFolder shows the name, ellipsized at the end, and picks one of two icon
 * resources by the folder's magic flag; no bitmap is loaded for a folder. onMeasure forces the
 * height to follow the width. The fields stay null until createImageView has run.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.source.FolderInfo;
import com.gallavio.zefiro.R;

import ui.FolderItemView;

public class FolderThumbnailView extends MediaBaseThumbnailView 
                                 implements FolderItemView {

    private FolderInfo folder;

    /**
     * Protected views so that subclasses can reach the name, icon and overlay built in
     * createImageView.
     */
    protected TextView nameView;

    protected ImageView icon;

    protected FrameLayout highlightView;
    
    public FolderThumbnailView(Activity activity) {
        super(activity);
    }

    private void applyEllipsize(TextView textView) {
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }
    
    @Override
    public FolderInfo getFolder(){
        return folder;
    }

    /**
     * Uses the width spec for the height as well
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice makes the tile square, e.g. an exact 200px width gives a
        // 200px height whatever height the parent asked for.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
    
    @Override
    public void setFolder(FolderInfo folder){
        this.folder = folder;
        // A null folder shows an empty name and the non-magic icon.
        String folderName = folder != null ? folder.getName() : "";
        nameView.setText(folderName);
        icon.setImageResource(folder != null && folder.isMagic() ? 2131232418 : 2131231367);
        // Long names are cut at the end with an ellipsis instead of wrapping.
        applyEllipsize(nameView);
    }

    @Override
    public void setHighlighted(final boolean highlighted){
        // Skipped once released; otherwise the overlay visibility is changed through runOnUi.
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
        // Alpha 127 is roughly half of the full 255 used when enabled.
        icon.setAlpha(enabled ? 255 : 127);
        nameView.setTextColor(getResources().getColor(enabled ? R.color.folder_thumb_text
          : R.color.folder_thumb_text_disabled));
        // When disabled, BlockingTouchListener consumes touches in place of the normal handler.
        setOnTouchListener(enabled ? new TouchHandler() : new BlockingTouchListener());
    }
    
    @Override
    protected ImageView createImageView(Activity activity) {
        View rowLayout =
          LayoutInflater.from(getContext()).inflate(R.layout.vwfolderthumbnail, null);
        nameView = (TextView)rowLayout.findViewById(R.id.folderthumbnail_name);
        icon = (ImageView) rowLayout.findViewById(R.id.folderthumbnail_icon);
        highlightView = (FrameLayout) rowLayout.findViewById(R.id.folderthumbnail_highlight);
        addView(rowLayout);
        setOnTouchListener(new TouchHandler());
        return icon;
    }

    @Override
    protected Bitmap loadProviderBitmap(long id) {
        // No provider bitmap for folders; null for every id.
        return null;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // Same resource as the non-magic folder icon.
        return 2131231367;
    }
}

/*
 * Draws a StickerOverlay's image on a canvas at its intrinsic size. The drawable comes from the
 * sticker's file path when it has one, otherwise from its app resource id. Drawing applies the
 * overlay's alpha.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.altarel.realtimes.Sticker;

public final class StickerRenderer extends OverlayRenderer {

    private Drawable drawable;
    private float intrinsicWidth, intrinsicHeight;
    
    /**
     * The overlay must be a StickerOverlay, or the cast throws ClassCastException.
     */
    public StickerRenderer(Context ctx, StickeredPhotoOverlay overlay) {
        super(overlay);
        
        Sticker sticker = ((StickerOverlay) overlay).getSticker();
        if (sticker != null) {
            String path = sticker.getResourcePath();
            if (path != null) {
                drawable = Drawable.createFromPath(path);
            } else {
                drawable = ctx.getResources().getDrawable(sticker.getResourceId());
            }
            
            if (drawable != null) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();
                // Bounds are fixed at the origin, so where the sticker appears depends on the
                // canvas transform at draw time.
                drawable.setBounds(0, 0, (int) intrinsicWidth, (int) intrinsicHeight);
            }
        } else {
            // With no sticker, or a drawable that failed to load, the size stays 0 and draw does
            // nothing.
            intrinsicWidth = intrinsicHeight = 0;
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.setAlpha(getAlpha());
            drawable.draw(canvas);
        }
    }
    
    @Override
    protected float getHeight() {
        return intrinsicHeight;
    }

    @Override
    protected float getWidth() {
        return intrinsicWidth;
    }
}

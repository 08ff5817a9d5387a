/*
 * Draws a sticker overlay's image. The constructor loads the drawable once, from a file path when
 * the sticker has one and otherwise from its resource id. It takes the overlay size from the
 * drawable's intrinsic size, and draw then paints the drawable at the current alpha.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.altarel.realtimes.Sticker;

public final class StickerOverlayRenderer extends OverlayRenderer
{
    private Drawable drawable;
    private float overlayWidth, overlayHeight;

    public StickerOverlayRenderer(Context context, PhotoCollageOverlay overlay)
    {
        super(overlay);
        // The cast requires the overlay to be a StickerOverlay.
        Sticker sticker = ((StickerOverlay) overlay).getSticker();

        if (sticker != null)
        {
            String path = sticker.getResourcePath();

            if (path != null)
                this.drawable = Drawable.createFromPath(path);
            else
                this.drawable = ContextCompat.getDrawable(context, sticker.getResourceId());

            if (this.drawable != null)
            {
                // The intrinsic size is -1 for drawables that have none. If loading gives a null
                // drawable, both sizes stay at 0.
                this.overlayWidth = drawable.getIntrinsicWidth();
                this.overlayHeight = drawable.getIntrinsicHeight();
                // The bounds are placed at the origin, so placement has to come from the canvas
                // the drawable is drawn on.
                this.drawable.setBounds(0, 0, (int) overlayWidth, (int) overlayHeight);
            }
        }
        else
        {
            this.overlayWidth = 0.0f;
            this.overlayHeight = 0.0f;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas c)
    {
        if (drawable != null)
        {
            // Alpha is set on every draw, so changes to it show up on the next frame.
            drawable.setAlpha(getAlpha());
            drawable.draw(c);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected float getOverlayHeight()
    {
        return overlayHeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected float getOverlayWidth()
    {
        return overlayWidth;
    }
}

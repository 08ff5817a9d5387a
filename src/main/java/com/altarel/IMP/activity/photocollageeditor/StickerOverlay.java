/*
 * A collage overlay that shows a sticker and tracks whether its center lies within a range set by
 * half its size. Every rotation, position or scale change recomputes two flags, which isInBounds
 * and isHorizontallyVisible report. writeOverlay writes the base overlay data followed by the
 * sticker name. The stream constructor reads them back in that order and resolves the name through
 * StickerLibrary.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.realtimes.Sticker;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class StickerOverlay extends PhotoCollageOverlay
{
    private Sticker sticker;
    /**
     * Not written by writeOverlay; both start true and are refreshed on the next change.
     */
    private transient boolean visibleX = true;
    private transient boolean visibleY = true;

    private void updateVisibility()
    {
        float halfW = getWidth() / 2;
        float cx = getCenterX();
        float halfH = getHeight() / 2;
        float minY = -halfH;
        float maxY = halfH + 1;
        float cy = getCenterY();

        // The center must lie between minus half the size and half the size plus one. A width of
        // 100 accepts cx from -50 to 51, so 52 fails.
        visibleX = ((cx >= -halfW) && (cx <= halfW + 1));
        visibleY = ((cy >= minY) && (cy <= maxY));
    }

    @Override
    protected void onRotationChanged(float rotation)
    {
        updateVisibility();
    }

    @Override
    protected void onPositionChanged(float dx, float dy)
    {
        updateVisibility();
    }

    @Override
    protected void onScaleChanged(float scale)
    {
        updateVisibility();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType()
    {
        return Type.STICKER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInBounds()
    {
        return (visibleX && visibleY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHorizontallyVisible()
    {
        return visibleX;
    }

    public Sticker getSticker()
    {
        return sticker;
    }

    public StickerOverlay(Sticker sticker)
    {
        this.sticker = sticker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeOverlay(ObjectOutput out) throws IOException
    {
        super.writeOverlay(out);
        out.writeUTF(sticker.getName());
    }

    StickerOverlay(ObjectInput in) throws IOException
    {
        super(in);
        // Must come after super(in), since the name follows the base fields in the stream.
        sticker = StickerLibrary.findByName(in.readUTF());
    }
}

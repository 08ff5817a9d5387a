package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;

import java.util.List;

import app.res.DrawableIds;

public abstract class MediaTileView extends ViewGroup implements View.OnTouchListener, MediaTransferObserver.Display
{
    /*
     * Transfer events.
     */
    private MediaTransferObserver transferObserver;

    /*
     * The associated device and media entity.
     */
    protected Device device;
    /**
     * Null means the tile is unbound: it measures 0 by 0, and it lays out and draws nothing of its
     * own.
     */
    protected MediaEntity mediaEntity;
    protected Section section;
    protected int deviceTypeMask;
    
    /*
     * True if the tile is enabled.
     */
    private boolean enabled;
    
    /*
     * True if the tile is landscape oriented.
     */
    private boolean landscape;

    /*
     * The focus highlight.
     */
    private Drawable focusHighlight;
    
    /*
     * True if the tile is selectable.
     */
    private boolean selectable;
    
    /*
     * True if the tile is currently selected.
     */
    private boolean selected;
    
    /*
     * True if the tile can receive touch events.
     */
    private boolean touchable;
    
    /*
     * The part number for the item lastly touched. -1 if none is touched.
     */
    private int touchedPart;

    /*
     * The position where the latest element has been touched.
     */
    private PointF touchStart;

    /*
     * The handler for processing long presses.
     */
    private Handler handler;

    /*
     * Tile click and long press handlers.
     */
    private OnClickHandler onClickHandler;
    private OnLongPressHandler onLongPressHandler;
    
    /**
     * A part tile click handler.
     */
    public interface OnClickHandler
    {
        /**
         * part is the index from hitTestPart, or 0 for a simulated click.
         */
        void onClick(View tile, int part);
    }
    
    /**
     * A part tile long press handler.
     */
    public interface OnLongPressHandler
    {
        /**
         * part is the index from hitTestPart, or 0 for a simulated long click.
         */
        void onLongPress(View tile, int part);
    }
    
    /**
     * The class constructor.
     */
    public MediaTileView(Context context)
    {
        super(context);
        
        initView(context);
    }

    /**
     * Cancel a scheduled long press, if any.
     */
    public final void cancelLongPress()
    {
        if (handler != null)
        {
            // A null token removes every callback and message posted to this handler, which is
            // only ever the single long-press runnable.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // Children added without layout parameters wrap their content.
        return new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Gets the associated device.
     */
    public Device getDevice()
    {
        return device;
    }

    /**
     * Gets the device type mask associated with the media entity.
     */
    public int getDeviceTypeMask()
    {
        return deviceTypeMask;
    }

    /*
     * Gets the associated entity.
     */
    public final MediaEntity getMediaEntity()
    {
        return mediaEntity;
    }

    /**
     * Gets the click handler.
     */
    public OnClickHandler getOnClickHandler()
    {
        return onClickHandler;
    }

    /**
     * Gets the long press handler.
     */
    public OnLongPressHandler getOnLongPressHandler()
    {
        return onLongPressHandler;
    }

    /**
     * Gets the associated section.
     */
    public final Section getSection()
    {
        return section;
    }
    
    /**
     * Gets the part number which was last touched, or -1 if no part is touched.
     */
    protected final int getTouchedPart()
    {
        return touchedPart;
    }
    
    /**
     * Returns a part tile index for a specified screen position, or -1 if the location does not 
     * fall within a part.
     */
    protected int hitTestPart(float x, float y)
    {
        // The default never hits a part, so touches on a base tile produce neither clicks nor long
        // presses.
        return -1;
    }
    
    /**
     * Initialize the view.
     */
    protected void initView(Context context)
    {
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        transferObserver = new MediaTransferObserver();
        enabled = true;
        touchable = true;
        touchedPart = -1;
        // Non-null from the start, so an ACTION_MOVE arriving without a prior ACTION_DOWN reads
        // (0, 0) instead of failing.
        touchStart = new PointF();
        
        setOnTouchListener(this);
        
        focusHighlight = ContextCompat.getDrawable(context, DrawableIds.focusHighlight);
        
        setFocusable(true);
        // The tile takes focus itself and its children never do, so the focus highlight is drawn
        // for the tile as a whole.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
    
    /**
     * Returns true if the tile is enabled.
     */
    public final boolean isEnabled()
    {
        return enabled;
    }
    
    /**
     * Returns true if the tile is in landscape mode.
     */
    protected final boolean isLandscape()
    {
        return landscape;
    }
    
    /**
     * Returns true if the media entity is a media item without a device type.
     */
    public boolean isMediaItemWithoutType()
    {
        // A mask of 0 on a media item blocks touches and simulated clicks alike.
        return mediaEntity instanceof MediaItem && mediaEntity.getDeviceTypeMask() == 0;
    }

    /*
     * Returns true if the tile is selectable and is enabled.
     */
    public final boolean isSelectableEnabled()
    {
        return selectable && enabled;
    }
    
    /*
     * Returns true if the tile is currently selected.
     */
    public final boolean isSelected()
    {
        return selected;
    }

    /**
     * Resets the contents of the tile. This makes the tile unbound.
     */
    protected void resetContent()
    {
        int n = getChildCount();
        
        for (int i = 0; i < n; i++)
        {
            android.view.View view = getChildAt(i);
            
            view.setVisibility(GONE);
            
            if (view instanceof ImageView)
            {
                ImageView imageView = (ImageView)view;
                
                imageView.setBorderWidth(0);
                imageView.setMaskType(0);
                imageView.setPlaceholderImage(null);
                imageView.setImageURL(null);
            }
        }
        
        transferObserver.setMediaEntity(null);

        // With either flag false the tile stops being focusable and ignores touches and simulated
        // clicks.
        setTouchable(false);
        setEnabled(false);
    }
    
    /**
     * Set the tile enabled.
     */
    public final void setEnabled(boolean enabled)
    {
        if (enabled != this.enabled)
        {
            this.enabled = enabled;

            // The tile is focusable only while both enabled and touchable. setTouchable applies
            // the same rule.
            setFocusable(enabled && touchable);
            onEnabledChanged(enabled);
        }
    }

    /**
     * Called when touchability changes.
     */
    protected void onTouchableChanged(boolean touchable)
    {
    }
    
    /**
     * Set the device for the tile.
     */
    public void setDevice(Device device)
    {
        this.device = device;
    }

    /*
     * Set the device type mask for the tile.
     */
    public void setDeviceTypeMask(int deviceTypeMask)
    {
        this.deviceTypeMask = deviceTypeMask;
    }

    /**
     * Makes the tile hero version.
     */
    public void setHero(boolean hero)
    {
    }

    /**
     * Set the media entity for the tile.
     */
    public final void setMediaEntity(MediaEntity mediaEntity)
    {
        this.mediaEntity = mediaEntity;
        
        // Binding a new entity drops any section, so setSection must come after setMediaEntity for
        // refresh to take the section path.
        section = null;
    }

    /**
     * Set a click handler.
     */
    public void setOnClickHandler(OnClickHandler onClickHandler)
    {
        this.onClickHandler = onClickHandler;
    }

    /**
     * Set a long press handler.
     */
    public void setOnLongPressHandler(OnLongPressHandler onLongPressHandler)
    {
        this.onLongPressHandler = onLongPressHandler;
    }

    /**
     * Set the section for the tile.
     */
    public final void setSection(Section section)
    {
        this.section = section;
    }

    /**
     * Sets the tile as selectable or not.
     */
    public final void setSelectable(boolean selectable)
    {
        if (selectable != this.selectable)
        {
            this.selectable = selectable;

            onSelectableChanged(selectable);
        }
    }

    /**
     * Sets the tile as selected or not.
     */
    public final void setSelected(boolean selected)
    {
        if (selected != this.selected)
        {
            this.selected = selected;

            onSelectedChanged(selected);
        }
    }
    
    /**
     * Set the touchable property for the tile.
     */
    public final void setTouchable(boolean touchable)
    {
        if (touchable != this.touchable)
        {
            this.touchable = touchable;

            setFocusable(touchable && enabled);
            onTouchableChanged(touchable);
        }
    }
    
    /**
     * Set the touched tile part. The value can be -1 if no part is touched.
     */
    protected final void setTouchedPart(int touchedPart)
    {
        if (this.touchedPart != touchedPart)
        {
            this.touchedPart = touchedPart;
            
            onTouchedPartChanged(touchedPart);
        }
    }
    
    /**
     * Returns true if the tile can show the transfer progress view.
     */
    protected boolean canShowTransferProgress(MediaEntity mediaEntity)
    {
        return false;
    }

    /*
     * Returns the transfer progress view added to the tile as a child view, or null if not progress view (transfer progress) is available.
     */
    protected MediaTransferProgressView getProgressView()
    {
        return null;
    }

    @Override
    public void setProgressBarVisible(boolean visible, boolean animated)
    {
        // animated is passed through as needsReflow.
        onDisplayStateChanged(visible, animated);
    }

    /*
     * Set the progress value of the progress view added to the tile as a child view.
     */
    @Override
    public void setTransferProgress(float progress, boolean animated)
    {
        MediaTransferProgressView progressView = getProgressView();

        if (progressView != null)
        {
            progressView.setTransferProgress(progress, animated);
        }
    }

    @Override
    public void setTransferPercentText(String text)
    {
        MediaTransferProgressView progressView = getProgressView();

        if (progressView != null)
        {
            progressView.setTransferPercentText(text);
        }
    }

    @Override
    public void setTransferInfoText(String text)
    {
        MediaTransferProgressView progressView = getProgressView();

        if (progressView != null)
        {
            progressView.setTransferInfoText(text);
        }
    }

    @Override
    public void setTransferStatusText(String text)
    {
        MediaTransferProgressView progressView = getProgressView();

        if (progressView != null)
        {
            progressView.setTransferStatusText(text);
        }
    }

    /*
     * Sets the progress bar colour of the progress view added to the tile as a child view.
     */
    @Override
    public void setTransferProgressBarColor(int colour)
    {
        MediaTransferProgressView progressView = getProgressView();

        if (progressView != null)
        {
            progressView.setTransferProgressBarColor(colour);
        }
    }

    /**
     * Returns the transfer options of the transfer progress view added to the tile as a child view.
     */
    @Override
    public int getTransferDisplayOptions()
    {
        MediaTransferProgressView progressView = getProgressView();

        // 0 is reported when the tile has no progress view.
        return progressView != null ? progressView.getTransferDisplayOptions() : 0;
    }

    /**
     * Set the transfer options for the transfer progress view added to the tile as a child view.
     */
    public void setTransferDisplayOptions(int transferDisplayOptions)
    {
        MediaTransferProgressView progressView = getProgressView();

        if (progressView != null)
        {
            progressView.setTransferDisplayOptions(transferDisplayOptions);
        }
    }

    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfers)
    {
        // All transfers pass through unchanged.
        return transfers;
    }

    /**
     * Sets whether the progress view shows a cancel icon.
     */
    public void setShouldShowCancelIcon(boolean needsCancel)
    {
        MediaTransferProgressView progressView = getProgressView();

        if (progressView != null)
        {
            progressView.setShouldShowCancelIcon(needsCancel);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The observer pushes transfer updates only while the tile is attached. Detaching clears
        // its display before the view goes away.
        transferObserver.setDisplay(this);
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        // Layout is requested only when the orientation actually flips, not on every configuration
        // change.
        if (landscape != this.landscape)
        {
            this.landscape = landscape;
            
            requestLayout();
        }

        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        transferObserver.setDisplay(null);

        super.onDetachedFromWindow();
    }
    
    /**
     * Called when the tile is reset. Does nothing by default.
     */
    public void onReset()
    {
    }
    
    /**
     * Called when the enabled property changes.
     */
    protected void onEnabledChanged(boolean enabled)
    {
        invalidate();
    }

    /**
     * Called when progress bar visibility changes.
     */
    protected void onDisplayStateChanged(boolean visible, boolean needsReflow)
    {
    }

    /**
     * Called when the selectable property changes.
     */
    protected void onSelectableChanged(boolean selectable)
    {
        invalidate();
    }
    
    /**
     * Called when the selected property changes.
     */
    protected void onSelectedChanged(boolean selected)
    {
        invalidate();
    }
    
    /**
     * Called when the touched part property changes.
     */
    protected void onTouchedPartChanged(int touchedPart)
    {
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first, so the background and focus highlight are painted over them.
        super.dispatchDraw(canvas);

        if (mediaEntity == null)
        {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        int border_left = getPaddingLeft();
        int border_top = getPaddingTop();
        int border_right = getPaddingRight();
        int border_bottom = getPaddingBottom();

        int x = border_left;
        int y = border_top;
        int w = Math.max(width - border_left - border_right, 0);
        // Clamped at zero so padding larger than the view never yields a negative size. For
        // example, width 20 with padding 12 and 12 gives 0.
        int h = Math.max(height - border_top - border_bottom, 0);

        drawBackground(canvas, x, y, w, h);
        // The highlight covers the whole view including padding, unlike the background which gets
        // the inner rectangle.
        drawFocusHighlight(canvas, 0, 0, width, height);
    }

    protected void drawBackground(Canvas canvas, int x, int y, int width, int height)
    {
    }

    protected void drawFocusHighlight(Canvas canvas, int x, int y, int width, int height)
    {
        if (focusHighlight != null && isFocused())
        {
            // setBounds takes left, top, right and bottom. Passing width and height as right and
            // bottom is correct only because x and y are 0 here.
            focusHighlight.setBounds(x, y, width, height);
            focusHighlight.setState(ENABLED_FOCUSED_STATE_SET);
            focusHighlight.draw(canvas);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        if (mediaEntity == null)
        {
            return;
        }
        
        int border_left = getPaddingLeft();
        int border_top = getPaddingTop();
        int border_right = getPaddingRight();
        int border_bottom = getPaddingBottom();

        drawContent(canvas, border_left, border_top, Math.max(getWidth() - border_left - border_right, 0), Math.max(getHeight() - border_top - border_bottom, 0));
    }
    
    /**
     * Draw the tile contents in the supplied canvas at the specified position and size. 
     * The position and size describe the area inside the padding.
     */
    protected void drawContent(Canvas canvas, int x, int y, int width, int height)
    {
    }
    
    /**
     * Laid out the view. This method is called after a layout request has been handled.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Unbound tiles skip layout entirely, so onLayoutContent always sees a non-null entity.
        if (mediaEntity == null)
        {
            return;
        }
        
        int border_left = getPaddingLeft();
        int border_top = getPaddingTop();
        int border_right = getPaddingRight();
        int border_bottom = getPaddingBottom();
        
        onLayoutContent(border_left, border_top, Math.max(getWidth() - border_left - border_right, 0), Math.max(getHeight() - border_top - border_bottom, 0));
    }
    
    /**
     * Lay out the view content for the specified bounding rectangle.
     */
    protected abstract void onLayoutContent(int border_left, int border_top, int width, int height);
    
    /**
     * Measures the view. This method is invoked by measure(int, int) and should be overridden by subclasses to provide 
     * accurate and efficient measurement of their contents.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = 0;
        int height = 0;
        
        if (mediaEntity != null)
        {
            int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
            int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);
            int proposedWidth = MeasureSpec.getSize(widthMeasureSpec);
            int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);

            // onMeasureContent must call setMeasuredDimension with the content size excluding
            // padding. The values read back below are that content size.
            onMeasureContent(widthMeasureSpec, heightMeasureSpec);
            
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();

            // Exact measure specs keep the proposed size
            width = proposedWidth;
            height = proposedHeight;
            
            if (measureModeWidth != MeasureSpec.EXACTLY)
            {
                // Padding is added around the content. With padding 8 on each side, content 100
                // and AT_MOST 110, the result is 116 clamped to 110. With UNSPECIFIED it stays
                // 116.
                width = getPaddingLeft() + measuredWidth + getPaddingRight();

                width = Math.max(width, getSuggestedMinimumWidth());

                if (measureModeWidth == MeasureSpec.AT_MOST)
                {
                    width = Math.min(width, proposedWidth);
                }
            }
            
            if (measureModeHeight != MeasureSpec.EXACTLY)
            {
                height = getPaddingTop() + measuredHeight + getPaddingBottom();

                height = Math.max(height, getSuggestedMinimumHeight());

                if (measureModeHeight == MeasureSpec.AT_MOST)
                {
                    height = Math.min(height, proposedHeight);
                }
            }
        }

        // An unbound tile measures 0 by 0, and onMeasureContent is not called.
        setMeasuredDimension(width, height);
    }
    
    /**
     * Measures the tile contents. The width and height defined by the specified measure specifications represent the maximum 
     * drawing rectangle plus padding. The modes of these measure specifications can be retrieved by calling MeasureSpec.getMode() 
     * method, and the suggested sizes can be retrieved by calling MeasureSpec.getSize() method.
     */
    protected abstract void onMeasureContent(int widthMeasureSpec, int heightMeasureSpec); 
    
    /**
     * Called when a touch event is dispatched to a view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Disabled, untouchable or untyped media items return false so the event is not consumed.
        if (!enabled || !touchable || isMediaItemWithoutType())
        {
            return false;
        }
        
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            touchStart = new PointF(event.getX(), event.getY());
            setTouchedPart(hitTestPart(touchStart.x, touchStart.y));

            scheduleLongPress();
            break;
            
        case MotionEvent.ACTION_UP:
            try
            {
                cancelLongPress();
                
                int part = touchedPart;
                
                if (part != -1)
                {
                    if (onClickHandler != null)
                    {
                        onClickHandler.onClick(this, part);
                    }
                }
            }
            finally
            {
                // In finally so the pressed state is cleared even if the click handler throws.
                setTouchedPart(-1);
            }
            break;
            
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            setTouchedPart(-1);
            cancelLongPress();
            break;
            
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(event.getX() - touchStart.x);
            float dy = Math.abs(event.getY() - touchStart.y);
            
            // 28 pixels of drift along either axis cancels the pending long press. The test is per
            // axis, so a diagonal move of 20 by 20 pixels keeps it.
            if (dx > 28.0F || dy > 28.0F)
            {
                cancelLongPress();
            }
            
            // Moving off the pressed part clears touchedPart and it is not restored on moving
            // back. The later up then clicks nothing, and a pending long press finds -1 and does
            // nothing.
            if (hitTestPart(event.getX(), event.getY()) != touchedPart)
            {
                setTouchedPart(-1);
            }
            break;
        }
        
        // Once the gate passes every action is consumed, including ones with no case here.
        return true;
    }
    
    /**
     * Emulate clicking on the view.
     */
    @Override
    public boolean performClick()
    {
        if (enabled && touchable && !isMediaItemWithoutType())
        {
            // Simulated clicks always target part 0, whatever the hit test would return.
            dispatchClick(0);

            return true;
        }
        
        return false;
    }
    
    /**
     * Emulate long pressing the view.
     */
    @Override
    public boolean performLongClick()
    {
        if (enabled && touchable && !isMediaItemWithoutType())
        {
            dispatchLongClick(0);

            return true;
        }
        
        return false;
    }
    
    /**
     * Refreshes the view.
     */
    public final void refresh()
    {
        if (mediaEntity != null)
        {
            Section section = this.section;
            
            if (section != null)
            {
                // With a section set, the entity must be a MediaItem, or this cast throws. Section
                // tiles never observe transfers.
                bindSectionItem(section, (MediaItem)mediaEntity);

                transferObserver.setMediaEntity(null);
            }
            else
            {
                bindMediaEntity(mediaEntity);

                if (canShowTransferProgress(mediaEntity))
                {
                    transferObserver.setMediaEntity(mediaEntity);
                }
                else
                {
                    transferObserver.setMediaEntity(null);
                }
            }
        }
        else
        {
            // A null entity resets the tile, which also leaves it disabled and untouchable. A
            // later bind has to enable it again.
            resetContent();
        }
        
        requestLayout();
    }

    /**
     * Binds an entity to the tile.
     */
    protected abstract void bindMediaEntity(MediaEntity mediaEntity);
    
    /**
     * Binds a section item to the tile.
     */
    protected void bindSectionItem(Section section, MediaItem item)
    {
    }

    /*
     * Dispatches a simulated click event.
     */
    protected boolean dispatchClick(int part)
    {
        boolean r = false;
        
        if (onClickHandler != null)
        {
            onClickHandler.onClick(this, part);
         
            r = true;
        }
        
        // Returns false when no click handler is set, so callers can tell whether anything
        // received the event.
        return r;
    }

    /*
     * Dispatches a simulated long click event.
     */
    protected boolean dispatchLongClick(int part)
    {
        boolean r = false;
        
        if (onLongPressHandler != null)
        {
            onLongPressHandler.onLongPress(this, part);
            
            r = true;
        }
        
        return r;
    }

    /**
     * Schedules a long press on the touched part after a delay.
     */
    protected final void scheduleLongPress()
    {
        if (handler == null)
        {
            // The no-argument Handler binds to the looper of the calling thread, which is the UI
            // thread when called from onTouch.
            handler = new Handler();
        }
        
        // The long press fires 500 ms after ACTION_DOWN unless cancelled by up, cancel, outside or
        // drift.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // touchedPart is read when the timer fires, not when it was scheduled, so a press
                // that slid off its part fires nothing.
                try
                {
                    int part = touchedPart;

                    if (part != -1 && onLongPressHandler != null)
                    {
                        onLongPressHandler.onLongPress(MediaTileView.this, part);
                    }
                }
                finally
                {
                    // Clearing touchedPart after a long press makes the following ACTION_UP see
                    // -1, so one gesture never yields both a long press and a click. Dropping the
                    // handler makes the next ACTION_DOWN create a fresh one.
                    handler = null;

                    setTouchedPart(-1);
                }
            }
        }, 500);
    }

}

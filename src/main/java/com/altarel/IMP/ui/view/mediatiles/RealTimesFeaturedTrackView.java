/*
 * Lays out one track tile of fixed height: a square artwork at the left, a square play/pause
 * button at the right, and between them the title above the middle line with the artist and an
 * optional badge below it. bindMediaEntity fills the tile from a media item and makes every child
 * visible again. hitTestPart tells the button from the rest of the tile, and setAudioState changes
 * only the button's symbol. The badge flag takes effect at the next bind.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderFactory;

import app.res.StringResIds;

/**
 * One featured track in a row: its artwork, title and artist, a premium badge and a play/pause
 * button that shows the preview's audio state. Touching the button is part 3; the rest of the
 * row is part 0 (choosing the track).
 */
public class RealTimesFeaturedTrackView extends MediaTileView {

    public enum RealTimesFeaturedTrackViewAudioState {
        AUDIO_NOT_SELECTED, AUDIO_PREPARING, AUDIO_PLAYING, AUDIO_PAUSED, AUDIO_DESELECTING
    }

    private static final int PART_PLAY_BUTTON = 3;

    private final ImageView artwork;
    private final TextView titleText;
    private final TextView artistText;
    private final TextView badgeText;
    private final TextView playButton;
    /**
     * Starts unselected, so a new tile shows the play symbol.
     */
    private RealTimesFeaturedTrackViewAudioState audioState = RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED;
    private boolean showPremiumBadge;

    public RealTimesFeaturedTrackView(Context context) {
        super(context);
        artwork = new ImageView(context, null);
        titleText = addText(context, 16, Color.rgb(0x20, 0x20, 0x20));
        artistText = addText(context, 14, Color.rgb(0x60, 0x60, 0x60));
        badgeText = addText(context, 12, Color.rgb(0xFB, 0x8C, 0x00));
        badgeText.setText(StringResIds.premiumBadge);
        playButton = addText(context, 24, Color.rgb(0x1E, 0x88, 0xE5));
        playButton.setGravity(android.view.Gravity.CENTER);
        addView(artwork);
    }

    /**
     * Each text is one line, cut with an ellipsis at its end, and is added as a child in creation
     * order, before the artwork.
     */
    private TextView addText(Context context, int sizeSp, int color) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(color);
        text.setMaxLines(1);
        text.setEllipsize(TextUtils.TruncateAt.END);
        addView(text);
        return text;
    }

    public void setAudioState(RealTimesFeaturedTrackViewAudioState audioState) {
        this.audioState = audioState;
        showAudioState();
    }

    public void setShowPremiumBadge(boolean showPremiumBadge) {
        // Only stored: the badge is shown or hidden in bindMediaEntity, so set this before
        // binding.
        this.showPremiumBadge = showPremiumBadge;
    }

    /** Drops the artwork shown (or on its way); the next bind sets it again. */
    public void cancelImageLoading() {
        artwork.setImageURL(null);
    }

    /**
     * Preparing and playing get their own symbols; unselected, paused and deselecting all show the
     * same play symbol.
     */
    private void showAudioState() {
        switch (audioState) {
            case AUDIO_PLAYING:
                playButton.setText("\u275A\u275A");
                break;
            case AUDIO_PREPARING:
                playButton.setText("\u2026");
                break;
            default:
                playButton.setText("\u25B6");
                break;
        }
    }

    @Override
    protected void bindMediaEntity(MediaEntity mediaEntity) {
        // The cast throws ClassCastException for an entity that is not a MediaItem.
        MediaItem item = (MediaItem) mediaEntity;
        titleText.setText(item.getTitle());
        artistText.setText(item.getArtist());
        artwork.setContentMode(2);
        artwork.setPlaceholderImage(PlaceholderFactory.getPlaceholderImage());
        artwork.setImageURL(item.getArtworkURL());
        badgeText.setVisibility(showPremiumBadge ? View.VISIBLE : View.GONE);
        showAudioState();
        // Whatever an earlier bind or caller changed, binding makes every child visible and the
        // tile touchable and enabled again.
        artwork.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        artistText.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        setTouchable(true);
        setEnabled(true);
    }

    @Override
    protected int hitTestPart(float x, float y) {
        // The button is the rightmost square, so any x at or past its left edge (width minus right
        // padding minus button width) is part 3 whatever y is; everything else is part 0.
        return x >= getWidth() - getPaddingRight() - playButton.getWidth() ? PART_PLAY_BUTTON : 0;
    }

    @Override
    protected void onMeasureContent(int widthMeasureSpec, int heightMeasureSpec) {
        // The tile is 64 dp high, for example 128 px at density 2; that height is also the side of
        // the artwork and button squares.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        // With no width limit the tile takes five heights; otherwise it takes the given width less
        // the padding.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? height * 5
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int square = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        artwork.measure(square, square);
        playButton.measure(square, square);
        // Texts get at most what is left after the two squares, never below 0, and at most half
        // the height each: at 128 px high and 720 px wide, up to 464 by 64.
        int textWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - 2 * height), MeasureSpec.AT_MOST);
        int line = MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.AT_MOST);
        titleText.measure(textWidth, line);
        artistText.measure(textWidth, line);
        badgeText.measure(textWidth, line);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayoutContent(int left, int top, int width, int height) {
        artwork.layout(left, top, left + height, top + height);
        playButton.layout(left + width - height, top, left + width, top + height);
        // Text starts an eighth of the height past the artwork, 16 px at 128 px high; the title's
        // bottom and the artist's top meet at the middle line.
        int textLeft = left + height + height / 8;
        int titleBottom = top + height / 2;
        titleText.layout(textLeft, titleBottom - titleText.getMeasuredHeight(), textLeft + titleText.getMeasuredWidth(), titleBottom);
        artistText.layout(textLeft, titleBottom, textLeft + artistText.getMeasuredWidth(), titleBottom + artistText.getMeasuredHeight());
        // The badge follows the artist's measured width by the same gap, on the artist's line.
        int badgeLeft = textLeft + artistText.getMeasuredWidth() + height / 8;
        badgeText.layout(badgeLeft, titleBottom, badgeLeft + badgeText.getMeasuredWidth(), titleBottom + badgeText.getMeasuredHeight());
    }
}

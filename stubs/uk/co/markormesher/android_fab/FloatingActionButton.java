/*
 * Stand-in for the android-fab library's floating action button (not served by Maven Central).
 * Written from this project's callers: a full-size overlay holding a round button at its bottom
 * end, which either reports clicks or opens a speed-dial menu built from a SpeedDialMenuAdapter.
 */
package uk.co.markormesher.android_fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class FloatingActionButton extends FrameLayout {

    private final View contentCover;
    private final LinearLayout menuContainer;
    private final CardView cardView;
    private SpeedDialMenuAdapter speedDialMenuAdapter;
    private OnClickListener onClickListener;
    private boolean speedDialMenuOpen;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (56 * density);
        int margin = (int) (16 * density);

        contentCover = new View(context);
        contentCover.setVisibility(GONE);
        contentCover.setOnClickListener(v -> closeSpeedDialMenu());
        addView(contentCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menuContainer = new LinearLayout(context);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        menuContainer.setGravity(Gravity.END);
        menuContainer.setVisibility(GONE);
        LayoutParams menuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        menuParams.setMargins(margin, margin, margin, size + 2 * margin);
        addView(menuContainer, menuParams);

        cardView = new CardView(context);
        cardView.setRadius(size / 2f);
        cardView.setCardBackgroundColor(0xFF1E88E5);
        TextView plus = new TextView(context);
        plus.setText("+");
        plus.setTextColor(0xFFFFFFFF);
        plus.setTextSize(24);
        plus.setGravity(Gravity.CENTER);
        cardView.addView(plus, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cardView.setOnClickListener(v -> onButtonClicked());
        LayoutParams cardParams = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        cardParams.setMargins(margin, margin, margin, margin);
        addView(cardView, cardParams);
    }

    private void onButtonClicked() {
        if (speedDialMenuOpen) {
            closeSpeedDialMenu();
        } else if (speedDialMenuAdapter != null && speedDialMenuAdapter.getCount() > 0) {
            openSpeedDialMenu();
        } else if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }

    /**
     * The button itself takes the clicks; the overlay around it lets touches through.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    public void clearOnClickListener() {
        onClickListener = null;
    }

    public CardView getCardView() {
        return cardView;
    }

    public void setSpeedDialMenuAdapter(SpeedDialMenuAdapter adapter) {
        if (speedDialMenuOpen) {
            closeSpeedDialMenu();
        }
        speedDialMenuAdapter = adapter;
    }

    public void setContentCoverColour(int colour) {
        contentCover.setBackgroundColor(colour);
    }

    public boolean isSpeedDialMenuOpen() {
        return speedDialMenuOpen;
    }

    /**
     * The entries, the cover and the button's rotation all appear at once here. The android-fab
     * library animates the speed-dial menu as it opens.
     */
    public void openSpeedDialMenu() {
        if (speedDialMenuAdapter == null || speedDialMenuOpen) {
            return;
        }
        Context context = getContext();
        menuContainer.removeAllViews();
        for (int i = 0; i < speedDialMenuAdapter.getCount(); i++) {
            final int index = i;
            SpeedDialMenuItem item = speedDialMenuAdapter.getMenuItem(context, i);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            TextView label = new TextView(context);
            label.setText(item.getLabel());
            speedDialMenuAdapter.onPrepareItemLabel(context, i, label);
            row.addView(label);
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.getIcon());
            icon.setBackgroundColor(speedDialMenuAdapter.getBackgroundColour(i));
            row.addView(icon);
            row.setOnClickListener(v -> {
                if (speedDialMenuAdapter.onMenuItemClick(index)) {
                    closeSpeedDialMenu();
                }
            });
            menuContainer.addView(row);
        }
        cardView.setRotation(speedDialMenuAdapter.fabRotationDegrees());
        contentCover.setVisibility(VISIBLE);
        menuContainer.setVisibility(VISIBLE);
        speedDialMenuOpen = true;
    }

    public void closeSpeedDialMenu() {
        if (!speedDialMenuOpen) {
            return;
        }
        cardView.setRotation(0f);
        contentCover.setVisibility(GONE);
        menuContainer.setVisibility(GONE);
        menuContainer.removeAllViews();
        speedDialMenuOpen = false;
    }

    public void show() {
        cardView.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /**
     * Hides the button and closes an open menu; the stand-in does not animate, so immediate has
     * no effect on the outcome.
     */
    public void hide(boolean immediate) {
        closeSpeedDialMenu();
        cardView.setVisibility(GONE);
    }

    /**
     * Shown means the button itself is visible.
     */
    @Override
    public boolean isShown() {
        return super.isShown() && cardView.getVisibility() == VISIBLE;
    }
}

package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * A panel shown in a popup window next to an anchor view. Its listener hears when the user
 * dismisses it (a touch outside, Back).
 */
public class PopupPanel {

    public interface PopupPanelListener {
        void onPanelDismissed();
    }

    private static final ArrayList<ViewGroup> openPanels = new ArrayList<ViewGroup>();

    private final Context context;
    private final FrameLayout frame;
    private final PopupWindow window;
    private PopupPanelListener listener;
    private View anchorView;

    public PopupPanel(Context context) {
        this.context = context;
        frame = new FrameLayout(context);
        window = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                openPanels.remove(frame);
                if (listener != null) {
                    listener.onPanelDismissed();
                }
            }
        });
    }

    public Context getContext() {
        return context;
    }

    /** The window's animation style. */
    public void setStyle(int styleRes) {
        window.setAnimationStyle(styleRes);
    }

    public void setBackgroundRes(int drawableRes) {
        frame.setBackgroundResource(drawableRes);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        frame.setPadding(left, top, right, bottom);
    }

    public void setListener(PopupPanelListener listener) {
        this.listener = listener;
    }

    public void setContentView(View view) {
        frame.removeAllViews();
        frame.addView(view);
    }

    /**
     * Shows the panel below the anchor, moved by the offsets; with a centre item the panel is
     * centred vertically on the anchor instead (its middle item then sits over the anchor).
     */
    public void show(View anchor, int xOffset, int yOffset, int gravity, Object centerItem) {
        anchorView = anchor;
        if (centerItem != null) {
            frame.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            yOffset -= (frame.getMeasuredHeight() + anchor.getHeight()) / 2;
        }
        window.showAsDropDown(anchor, xOffset, yOffset, gravity);
        openPanels.add(frame);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public View getAnchorView() {
        return anchorView;
    }

    public void dismiss() {
        window.dismiss();
    }

    /** The views of the panels shown now, oldest first. */
    public static ArrayList<ViewGroup> getOpenPanels() {
        return openPanels;
    }
}

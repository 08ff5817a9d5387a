/*
 * show builds the tip's views in code from the string resource ids set beforehand. It opens them
 * in a PopupWindow dropped from the anchor and shifts the window by offsets taken from the
 * content's measured size. dismiss closes the window and forgets it, and the listener given to
 * show hears the close.
 */
package com.altarel.IMP.ui.viewcontroller.popover;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A one-time tip shown next to a view: a title, a message and a button that closes it. Placement:
 * 0 above the anchor, 1 to its left, 2 to its right, 3 below it.
 */
public class CoachMarkPopover {

    /**
     * Below the anchor by default; any value outside 0 to 2 also leaves both offsets at zero,
     * which gives a plain drop-down.
     */
    private int placement = 3;
    private int titleId;
    private int messageId;
    private int buttonTitleId;
    private PopupWindow window;

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    public void setTitle(int titleId) {
        this.titleId = titleId;
    }

    public void setMessage(int messageId) {
        this.messageId = messageId;
    }

    public void setButtonTitle(int buttonTitleId) {
        this.buttonTitleId = buttonTitleId;
    }

    /** Shows the tip at the anchor; the listener hears when it closes. */
    public void show(View anchor, PopupWindow.OnDismissListener listener) {
        Context context = anchor.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xF0303030);
        TextView title = new TextView(context);
        title.setText(titleId);
        title.setTextColor(0xFFFFFFFF);
        content.addView(title);
        TextView message = new TextView(context);
        message.setText(messageId);
        message.setTextColor(0xFFFFFFFF);
        content.addView(message);
        Button button = new Button(context);
        button.setText(buttonTitleId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        content.addView(button);
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOnDismissListener(listener);
        // Measures the content at its natural size before the window lays it out, so the measured
        // width and height used below are known.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = 0;
        int y = 0;
        // Offsets count from the anchor's bottom start corner, where a drop-down begins. For a 40
        // px anchor and 120 px content, y is -160, which puts the tip's bottom on the anchor's
        // top.
        if (placement == 0) {
            y = -anchor.getHeight() - content.getMeasuredHeight();
        } else if (placement == 1) {
            // The tip's right edge meets the anchor's left edge, and its top is level with the
            // anchor's top.
            x = -content.getMeasuredWidth();
            y = -anchor.getHeight();
        } else if (placement == 2) {
            x = anchor.getWidth();
            y = -anchor.getHeight();
        }
        window.showAsDropDown(anchor, x, y, Gravity.START);
    }

    public void dismiss() {
        // Nulling the window makes a second call, or a call before show, do nothing.
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }
}

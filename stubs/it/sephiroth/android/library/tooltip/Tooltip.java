// Stand-in for the android-target-tooltip library (it.sephiroth.android.library.tooltip), which
// is not on Maven Central: a tooltip is a PopupWindow holding one TextView next to its anchor.
// It closes on a touch, after its duration, or through remove/removeAll. Only the members the
// app calls.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Tooltip {

    private static final Map<Context, List<TooltipView>> SHOWN = new WeakHashMap<>();

    private Tooltip() {
    }

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    /** When a touch closes the tooltip: anywhere on screen, or never (only the duration does). */
    public static final class ClosePolicy {
        public static final ClosePolicy TOUCH_NONE = new ClosePolicy(false);
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy(true);
        /**
         * Both touch policies here only set closeOnTouch, so NO_CONSUME behaves exactly like
         * CONSUME; in the library the consume flag also decides whether the closing touch is kept
         * from the views beneath.
         */
        public static final ClosePolicy TOUCH_ANYWHERE_NO_CONSUME = new ClosePolicy(true);

        final boolean closeOnTouch;

        private ClosePolicy(boolean closeOnTouch) {
            this.closeOnTouch = closeOnTouch;
        }
    }

    public interface TooltipView {
        void show();

        void hide();

        void remove();

        boolean isShown();
    }

    public static class Builder {
        int id;
        View anchorView;
        Point point;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        long showDuration;
        CharSequence text;
        Typeface typeface;
        /**
         * fadeDuration, fitToScreen, withArrow and withOverlay are stored but never read by
         * PopupTooltip: this stub shows and dismisses without a fade, does not shift the popup to
         * fit the screen, and draws no arrow or overlay, all of which the library does.
         */
        long fadeDuration;
        int styleId;
        boolean fitToScreen;
        boolean withArrow;
        boolean withOverlay;

        public Builder() {
        }

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchorView = view;
            this.gravity = gravity;
            return this;
        }

        public Builder anchor(Point point, Gravity gravity) {
            this.point = point;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.showDuration = milliseconds;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder fadeDuration(long milliseconds) {
            this.fadeDuration = milliseconds;
            return this;
        }

        public Builder fitToScreen(boolean value) {
            this.fitToScreen = value;
            return this;
        }

        public Builder withArrow(boolean value) {
            this.withArrow = value;
            return this;
        }

        public Builder withOverlay(boolean value) {
            this.withOverlay = value;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new PopupTooltip(context, builder);
    }

    /** Removes the shown tooltip with this id; true when one was removed. */
    public static boolean remove(Context context, int id) {
        for (TooltipView view : shownIn(context)) {
            if (((PopupTooltip) view).builder.id == id) {
                view.remove();
                return true;
            }
        }
        return false;
    }

    public static void removeAll(Context context) {
        for (TooltipView view : shownIn(context)) {
            view.remove();
        }
    }

    private static List<TooltipView> shownIn(Context context) {
        synchronized (SHOWN) {
            List<TooltipView> views = SHOWN.get(context);
            return views == null ? new ArrayList<>() : new ArrayList<>(views);
        }
    }

    private static final class PopupTooltip implements TooltipView {
        final Context context;
        final Builder builder;
        final Handler handler = new Handler(Looper.getMainLooper());
        PopupWindow popup;

        PopupTooltip(Context context, Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        @Override
        public void show() {
            View anchor = builder.anchorView;
            if (popup != null || (anchor == null && builder.point == null)) {
                return;
            }
            TextView text = new TextView(context);
            if (builder.styleId != 0) {
                text.setTextAppearance(context, builder.styleId);
            }
            text.setText(builder.text);
            text.setTypeface(builder.typeface);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0xEE37474F);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(builder.closePolicy.closeOnTouch);
            popup.setTouchable(builder.closePolicy.closeOnTouch);
            popup.setOnDismissListener(this::forget);
            text.setOnClickListener(v -> remove());
            if (anchor != null) {
                text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int xOff = 0;
                int yOff = 0;
                switch (builder.gravity) {
                    case TOP:
                        yOff = -anchor.getHeight() - text.getMeasuredHeight();
                        break;
                    case LEFT:
                        xOff = -text.getMeasuredWidth();
                        yOff = -anchor.getHeight();
                        break;
                    case RIGHT:
                        xOff = anchor.getWidth();
                        yOff = -anchor.getHeight();
                        break;
                    case CENTER:
                        yOff = -anchor.getHeight() / 2 - text.getMeasuredHeight() / 2;
                        break;
                    default:
                        break;
                }
                popup.showAsDropDown(anchor, xOff, yOff);
            } else if (context instanceof Activity) {
                View root = ((Activity) context).getWindow().getDecorView();
                popup.showAtLocation(root, android.view.Gravity.NO_GRAVITY, builder.point.x, builder.point.y);
            } else {
                popup = null;
                return;
            }
            synchronized (SHOWN) {
                List<TooltipView> views = SHOWN.get(context);
                if (views == null) {
                    views = new ArrayList<>();
                    SHOWN.put(context, views);
                }
                views.add(this);
            }
            if (builder.showDuration > 0) {
                handler.postDelayed(this::remove, builder.showDuration);
            }
        }

        @Override
        public void hide() {
            remove();
        }

        @Override
        public void remove() {
            handler.removeCallbacksAndMessages(null);
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
            forget();
        }

        @Override
        public boolean isShown() {
            return popup != null && popup.isShowing();
        }

        private void forget() {
            synchronized (SHOWN) {
                List<TooltipView> views = SHOWN.get(context);
                if (views != null) {
                    views.remove(this);
                }
            }
        }
    }
}

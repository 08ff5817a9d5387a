/*
 * Provides tooltip builders with a shared style: closing on a touch anywhere that is consumed,
 * fitted to the screen, with an arrow, without an overlay, and with the balloon layout style.
 * Callers keep configuring the returned builder.
 */
package app.family;

import com.gallavio.zefiro.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipFactory {

    public static Tooltip.Builder createTooltip() {
        return TooltipFactory.applyTooltipStyle(new Tooltip.Builder());
    };

    private static Tooltip.Builder applyTooltipStyle(Tooltip.Builder builder) {
        return builder
                .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 20000)
                .fitToScreen(true)
                .withArrow(true)
                .withOverlay(false)
                .withStyleId(R.style.tool_tip_balloon_layout);
    }
}

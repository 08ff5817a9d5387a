package app.family;

import com.gallavio.zefiro.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipFactory {

    /**
     * Each call returns a new builder with the shared style applied, so later changes stay with
     * that caller.
     */
    public static Tooltip.a_2 createTooltip() {
        return TooltipFactory.applyTooltipStyle(new Tooltip.a_2());
    };

    private static Tooltip.a_2 applyTooltipStyle(Tooltip.a_2 builder) {
        return builder
                .d(Tooltip.c_2.b, 20000)
                .e(true)
                .j(true)
                .k(false)
                .l(R.style.tool_tip_balloon_layout);
    }
}

package ui.elevation;

import android.content.Context;
import android.graphics.Color;

import app.res2.b_2;

public class ElevationOverlay {

    private final boolean enabled;
    private final int tintColor;
    private final int baseColor;
    private final float density;

    public ElevationOverlay(Context context) {
        this.enabled = ed.b_2.b(context, b_2.r, false);
        this.tintColor = yc.a_2.a(context, b_2.q, 0);
        this.baseColor = yc.a_2.a(context, b_2.o, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /*
     * Only applies overlay to default colors.
     */
    private boolean matchesBase( int color) {
        return b0.a_2.o(color, 0xFF) == baseColor;
    }

    /*
     * Calculates the Overlay Alpha for the given elevation.
     */
    public float computeOverlayAlpha(float elevation) {
        // Zero or negative elevation, or a non-positive density, gives no overlay.
        if (density <= 0 || elevation <= 0) { return 0f; }
        // Example: elevation 8, density 2 gives log1p(4) ≈ 1.609, times 4.5 is 7.24, plus 2 is
        // 9.24, then /100 gives 0.0924.
        float amount = ((float) Math.log1p(elevation / density) * 4.5f) + 2f;
        amount /= 100f;
        // The cap at 1 is reached only for enormous elevation-to-density ratios.
        return Math.min(amount, 1f);
    }

    /*
     * Calculates the result color after applying an Elevation Overlay for the provided elevation.
     */
    public  int applyOverlay( int color, float elevation) {
        final float overlayAlpha = computeOverlayAlpha(elevation);
        final int alpha = Color.alpha(color);
        // Apply the tint color with the overlay opacity onto the desired color (we drop its translucency)
        color = yc.a_2.f(b0.a_2.o(color, 0xFF), tintColor, overlayAlpha);
        // Apply the desired translucency back to the composed color
        return b0.a_2.o(color, alpha);
    }

    /*
     * If elevation overlays are enabled, returns the applied overlay result only if it matches the base color.
     */
    public  int applyIfEnabled( int color, float elevation) {
        // When enabled, only the base color is tinted. Every other color passes through unchanged.
        return enabled && matchesBase(color) ? applyOverlay(color, elevation) : color;
    }

    public int overlayForElevation(float elevation) {
        return applyIfEnabled(baseColor, elevation);
    }

    public boolean isEnabled() {
        return enabled;
    }

}

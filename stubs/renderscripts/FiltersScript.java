// Stand-in for the RenderScript kernel "filters" (its compiled script is not part of the sources):
// holds the intensity it is given; RenderScript rendering itself is not rebuilt.
package renderscripts;

import android.renderscript.RenderScript;

public class FiltersScript {
    private final RenderScript renderScript;
    private float intensity = 1f;
    private boolean destroyed;

    public FiltersScript(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }

    public void destroy() {
        destroyed = true;
    }
}

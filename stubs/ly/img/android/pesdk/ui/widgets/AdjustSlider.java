// Stand-in for the IMG.LY SDK's AdjustSlider (outside code, a widget of its editor UI): a value
// between a minimum and a maximum that tells its listener when it changes. The SDK's slider drawing
// and dragging are not rebuilt.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdjustSlider extends View {

    public interface ChangeListener {
        void onValueChanged(AdjustSlider slider, float value, boolean inputUser);
    }

    private float min = 0F;
    private float max = 1F;
    private float value = 0F;
    private ChangeListener changeListener;

    public AdjustSlider(Context context) {
        super(context);
    }

    public AdjustSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getValue() {
        return value;
    }

    /**
     * Sets the value, kept between min and max; the listener is told (not as the user's input).
     */
    public void setValue(float value) {
        this.value = Math.max(min, Math.min(max, value));
        if (changeListener != null) {
            changeListener.onValueChanged(this, this.value, false);
        }
        invalidate();
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}

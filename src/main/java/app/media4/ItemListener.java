package app.media4;

// Callback base class with a no-op default
public class ItemListener {
    /**
     * Does nothing by default; subclasses override only when they need the change.
     */
    public void onChanged(PixelBuffer pixelBuffer) {}
}

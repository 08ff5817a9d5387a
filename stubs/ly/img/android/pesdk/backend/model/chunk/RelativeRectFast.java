// Stand-in for the IMG.LY SDK's RelativeRectFast (outside code): a rect in coordinates relative to an
// image (0..1 on each axis) together with the image's aspect ratio.
package ly.img.android.pesdk.backend.model.chunk;

public class RelativeRectFast {
    private final double left;
    private final double top;
    private final double right;
    private final double bottom;

    /**
     * @param aspect the aspect ratio (width / height) of the image the values are relative to
     */
    public RelativeRectFast(double left, double top, double right, double bottom, double aspect) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getRight() {
        return right;
    }

    public double getBottom() {
        return bottom;
    }

    public double getCenterX() {
        return (left + right) / 2;
    }

    public double getCenterY() {
        return (top + bottom) / 2;
    }

    public double getWidth() {
        return right - left;
    }

    public double getHeight() {
        return bottom - top;
    }
}

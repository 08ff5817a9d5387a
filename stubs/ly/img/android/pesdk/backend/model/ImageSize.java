// Stand-in for the IMG.LY SDK's ImageSize (outside code): width and height of an image.
package ly.img.android.pesdk.backend.model;

public class ImageSize {
    public static final ImageSize ZERO = new ImageSize(0, 0);
    /** No fixed size: the size of the source is used. */
    public static final ImageSize AUTO = new ImageSize(0, 0);

    public final int width;
    public final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return true if the size has no area
     */
    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageSize)) return false;
        ImageSize that = (ImageSize) o;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return "ImageSize{" + width + "x" + height + "}";
    }

    /** @return true if a size was given (not AUTO/ZERO) */
    public boolean isSet() {
        return !isEmpty();
    }

    public boolean isValid() {
        return !isEmpty();
    }
}

package app.gl;

/**
 * The part of a texture to draw: its origin and size in texels and the scale it is drawn at.
 */
public class TextureRegion {

    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final float scaleX;
    public final float scaleY;

    public TextureRegion(int x, int y, int width, int height, float scaleX, float scaleY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}

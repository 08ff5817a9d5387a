// Stand-in for the IMG.LY SDK's Brush (outside code): the size, hardness and colour of a brush stroke.
package ly.img.android.pesdk.backend.brush.models;

public class Brush {
    public final float size;
    public final float hardness;
    public final int color;

    public Brush(float size, float hardness, int color) {
        this.size = size;
        this.hardness = hardness;
        this.color = color;
    }

    public Brush(double size, double hardness, int color) {
        this((float) size, (float) hardness, color);
    }
}

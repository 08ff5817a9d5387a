// Stand-in for the IMG.LY SDK's PaintChunk (outside code): one brush stroke, its brush and its points.
package ly.img.android.pesdk.backend.brush.models;

public class PaintChunk {
    public final Brush brush;
    public final float[] points;

    public PaintChunk(Brush brush, float[] points) {
        this.brush = brush;
        this.points = points;
    }
}

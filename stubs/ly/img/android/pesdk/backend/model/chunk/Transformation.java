// Stand-in for the IMG.LY SDK's Transformation (outside code): a Matrix that maps MultiRects.
package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Matrix;

public class Transformation extends Matrix {

    public static Transformation obtain() {
        return new Transformation();
    }

    /**
     * @return a transformation that is kept, not given back to a pool
     */
    public static Transformation permanent() {
        return new Transformation();
    }

    public boolean mapRect(MultiRect rect) {
        return super.mapRect(rect);
    }
}

// Stand-in for the IMG.LY SDK's Transformation (outside code): a Matrix that maps MultiRects.
package ly.img.android.pesdk.backend.model.chunk;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public class Transformation extends Matrix implements Recyclable {

    private Recyclable parent;

    /**
     * Blends two transformations value by value, for a ValueAnimator.
     */
    public static final TypeEvaluator<Transformation> EVALUATOR = new TypeEvaluator<Transformation>() {
        @Override
        public Transformation evaluate(float fraction, Transformation startValue, Transformation endValue) {
            float[] start = new float[9];
            float[] end = new float[9];
            startValue.getValues(start);
            endValue.getValues(end);
            for (int i = 0; i < 9; i++) {
                start[i] += (end[i] - start[i]) * fraction;
            }
            Transformation result = new Transformation();
            result.setValues(start);
            return result;
        }
    };

    public static Transformation obtain() {
        return new Transformation();
    }

    /**
     * @return a new transformation holding the values of the given one (identity for null)
     */
    public static Transformation obtain(Matrix from) {
        Transformation transformation = new Transformation();
        if (from != null) {
            transformation.set(from);
        }
        return transformation;
    }

    /**
     * @return a new identity transformation
     */
    public static Transformation identity() {
        return new Transformation();
    }

    /**
     * @return a new identity transformation
     */
    public static Transformation obtainEmpty() {
        return new Transformation();
    }

    /**
     * @return a transformation that is kept, not given back to a pool
     */
    public static Transformation permanent() {
        return new Transformation();
    }

    /**
     * @return a new transformation that undoes this one
     */
    public Transformation obtainInverted() {
        Transformation inverted = new Transformation();
        invert(inverted);
        return inverted;
    }

    /**
     * @return a new transformation that is recycled with the given mark
     */
    public static Transformation obtainIn(RecyclerMark mark) {
        Transformation transformation = obtain();
        mark.track(transformation);
        return transformation;
    }

    /**
     * @return a new transformation that undoes this one (the sticker layer's name of obtainInverted)
     */
    public Transformation getInvertedTransP() {
        return obtainInverted();
    }

    /**
     * Sets the transformation that maps the four source points onto the four destination points.
     */
    public void setPointsTransform(float[] source, float[] destination) {
        setPolyToPoly(source, 0, destination, 0, 4);
    }

    /**
     * Instances are not pooled here, so nothing is handed back.
     */
    public void recycle() {
    }

    /**
     * Sets a zoom that scales (and rotates, and mirrors when flipped) around the source point and
     * moves that point onto the destination point; a null point is the origin.
     */
    public void setFromZoom(float scale, float rotation, boolean flip, float[] source, float[] destination) {
        reset();
        if (source != null) {
            postTranslate(-source[0], -source[1]);
        }
        postScale(flip ? -scale : scale, scale);
        postRotate(rotation);
        if (destination != null) {
            postTranslate(destination[0], destination[1]);
        }
    }

    public boolean mapRect(MultiRect rect) {
        return super.mapRect(rect);
    }

    /**
     * @return a copy of this transformation, recycled with the given mark
     */
    public Transformation getMatrix(RecyclerMark mark) {
        Transformation transformation = obtainIn(mark);
        transformation.set(this);
        return transformation;
    }

    /**
     * @return the factor by which the transformation scales lengths
     */
    public float computeAspectRatio() {
        return mapRadius(1f);
    }

    /**
     * Back to the identity.
     */
    @Override
    public void clear() {
        reset();
    }

    @Override
    public void setParent(Recyclable parent) {
        this.parent = parent;
    }

    @Override
    public Recyclable getParent() {
        return parent;
    }
}

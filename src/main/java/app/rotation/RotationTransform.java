package app.rotation;

import android.graphics.Matrix;

/**
 * The rotate tool's state for a picture of a given size: quarter turns and flips (as a matrix
 * from the picture into the output, whose size swaps on odd quarter turns) plus the fine angle
 * (-15..15 degrees) applied afterwards. Immutable: every change returns a new transform.
 */
public class RotationTransform {

    private final Matrix matrix;
    private final int width;
    private final int height;
    private final float angle;

    public RotationTransform(int width, int height) {
        this(width, height, 0f);
    }

    public RotationTransform(int width, int height, float angle) {
        this(new Matrix(), width, height, angle);
    }

    private RotationTransform(Matrix matrix, int width, int height, float angle) {
        this.matrix = matrix;
        this.width = width;
        this.height = height;
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }

    /** Output width. */
    public int getWidth() {
        return width;
    }

    /** Output height. */
    public int getHeight() {
        return height;
    }

    public Matrix getMatrix() {
        return new Matrix(matrix);
    }

    public RotationTransform withAngle(float angle) {
        return new RotationTransform(new Matrix(matrix), width, height, angle);
    }

    /** The same quarter turns, flips and angle for a picture of another size. */
    public RotationTransform forSize(int pictureWidth, int pictureHeight) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Odd quarter turns move the matrix's x scale into its skew and swap the output's sides.
        boolean turned = Math.abs(values[Matrix.MSCALE_X]) < Math.abs(values[Matrix.MSKEW_X]);
        int oldWidth = turned ? height : width;
        int oldHeight = turned ? width : height;
        Matrix m = new Matrix(matrix);
        m.preScale((float) oldWidth / pictureWidth, (float) oldHeight / pictureHeight);
        int newWidth = turned ? pictureHeight : pictureWidth;
        int newHeight = turned ? pictureWidth : pictureHeight;
        m.postScale((float) newWidth / width, (float) newHeight / height);
        return new RotationTransform(m, newWidth, newHeight, angle);
    }

    /** 90 degrees clockwise: (x, y) goes to (height - y, x). */
    public RotationTransform rotateRight() {
        Matrix m = new Matrix(matrix);
        m.postRotate(90);
        m.postTranslate(height, 0);
        return new RotationTransform(m, height, width, angle);
    }

    /** 90 degrees counter-clockwise: (x, y) goes to (y, width - x). */
    public RotationTransform rotateLeft() {
        Matrix m = new Matrix(matrix);
        m.postRotate(-90);
        m.postTranslate(0, width);
        return new RotationTransform(m, height, width, angle);
    }

    /** Mirrors left and right. */
    public RotationTransform flipHorizontal() {
        Matrix m = new Matrix(matrix);
        m.postScale(-1, 1);
        m.postTranslate(width, 0);
        return new RotationTransform(m, width, height, angle);
    }

    /** Mirrors top and bottom. */
    public RotationTransform flipVertical() {
        Matrix m = new Matrix(matrix);
        m.postScale(1, -1);
        m.postTranslate(0, height);
        return new RotationTransform(m, width, height, angle);
    }
}

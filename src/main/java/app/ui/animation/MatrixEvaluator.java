/*
 * Animates between two Matrix values by blending each of their nine entries linearly at the given
 * progress.
 */
package app.ui.animation;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public class MatrixEvaluator implements TypeEvaluator<Matrix> {

  private final float[] startValues = new float[9];
  private final float[] endValues = new float[9];
  private final Matrix tempMatrix = new Matrix();

  @Override
  public Matrix evaluate(float progress, Matrix startMatrix, Matrix endMatrix) {
    startMatrix.getValues(startValues);
    endMatrix.getValues(endValues);
    for (int i = 0; i < 9; i++) {
      float diff = endValues[i] - startValues[i];
      // endValues is reused as the output; each entry is read before it is overwritten.
      endValues[i] = startValues[i] + (progress * diff);
    }
    tempMatrix.setValues(endValues);
    // The same tempMatrix is returned on every call, so a caller must copy it before the next
    // evaluate. Two animations sharing one instance would overwrite each other's result.
    return tempMatrix;
  }
}

/*
 * Scores a photo for sharpness, vivacity, image signature and faces, each by its own helper built
 * on first use and kept for later calls. analyze bundles all four into one ClipInfo, so it runs
 * every helper on the bitmap.
 */
package app.media4;

import android.graphics.Bitmap;

import com.google.android.gms.vision.face.FaceDetector;
import com.altarel.realtimes.Signature;

/**
 * Computes sharpness, vivacity, signature and face scores of a photo.
 */
public class ImageQualityAnalyzer {
    private ScoreProvider sharpnessMeter = null;
    private ContrastScorer vivacityMeter = null;
    private FaceScorer faceAnalyzer;
    private ImageSignature signatureGenerator = null;


    private Bitmap bitmap;

    /**
     * The face scorer is built at once with the given detector; the other helpers wait until their
     * score is first asked for.
     */
    public ImageQualityAnalyzer(Bitmap bmp, FaceDetector fd) {
        bitmap = bmp;
        faceAnalyzer = new FaceScorer(bmp, fd);
    }

    /**
     * Returns the face scorer's total score as a float. The null branch builds one without a
     * detector.
     */
    public float getFaceCount() {
        if (faceAnalyzer == null) {
            faceAnalyzer = new FaceScorer(bitmap, null);
        }
        return faceAnalyzer.getTotalScore();
    }

    public ClipInfo analyze() {
        return new LocalPhotoAnalysis(getSharpness(), getVivacity(), getSignature(), getFaceCount());
    }

    public float getSharpness() {
        if (sharpnessMeter == null) {
            sharpnessMeter = new BlockScoreAnalysis(bitmap);
        }
        return sharpnessMeter.getScore();
    }

    public Signature getSignature() {
      if (signatureGenerator == null) {
        signatureGenerator = new ImageSignature(bitmap);
      }
      // The generator is reused, but the signature is computed again on every call.
      return signatureGenerator.computeSignature();
    }

    public float getVivacity() {
        if (vivacityMeter == null) {
            vivacityMeter = new ContrastScorer(bitmap);
        }
        return vivacityMeter.getContrast();
    }

    @Override
    public String toString() {
        // Runs the sharpness, vivacity and face helpers, so printing the object costs as much as
        // analyzing it.
        return "Sharpness: " + getSharpness() + "\nVivacity: " + getVivacity() + "\nFaces: " + getFaceCount();
    }
}

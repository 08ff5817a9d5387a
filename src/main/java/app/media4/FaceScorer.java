package app.media4;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import com.altarel.IMP.ui.application.AppState;

import logging.Logger;

// Calculate how much the faces contribute to the score of a picture.
// Faces that are vertically centered and larger are scored higher.
public class FaceScorer {

    private Face[] faces;
    private float[] faceScores;

    /**
     * A null detector is replaced by the default one. Faces are scored only while detector.isOperational() is
     * true. Otherwise the face list is empty and faceScores stays null, so getTotalScore returns
     * 0.
     */
    FaceScorer(Bitmap bitmap, FaceDetector detector) {
        boolean ownsDetector = detector == null;
        if (detector == null) {
            detector = createDefaultDetector();
        }
        SparseArray<Face> faces = detector.detect(new Frame.Builder().setBitmap(bitmap).build());
        if (detector.isOperational()) {
            this.faces = new Face[faces.size()];
            faceScores = new float[faces.size()];
            for (int i = 0 ; i < faces.size() ; i++) {
                this.faces[i] = faces.valueAt(i);
            }
            if (faces.size() > 0) {
                for (int i = 0 ; i < this.faces.length ; i++) {
                    // Each face starts from a residual score of 0.5.
                    faceScores[i] = scoreFace(this.faces[i], 0.5f, bitmap);
                }
            }
        } else {
            Logger.warn("RP-Application", "FacesDetector is not operational!");
            this.faces = new Face[0];
        }
        if (ownsDetector) {
            detector.release();
        }
    }

    private float clampNonNegative(float v) {
        return (v < 0) ? 0 : v;
    }

    /**
     * Scores a face given a bitmap and a face bounding box
     * @param face the face to score
     */
    private float scoreFace(Face face, float residualScore, Bitmap bitmap) {
        // negative attribute values are treated as 0
        float smilingScore  = clampNonNegative(face.getIsSmilingProbability());
        float eyeScore      = clampNonNegative(face.getIsLeftEyeOpenProbability());
        float eulerY        = clampNonNegative(face.getEulerY());

        // if we didn't manage to detect anything, just return 0
        if (smilingScore == 0 && eyeScore == 0 && eulerY == 0) {
            // A face with all three values zero or negative adds nothing, whatever its size.
            return 0f;
        }

        // Ratio to the longer bitmap side; e.g. face.getWidth() 100 on 500x400 gives 0.2, then the
        // residual is 0.2 / 1.2 + 0.5, about 0.667.
        float faceSizeScore = (float)face.getWidth() / Math.max(bitmap.getWidth(), bitmap.getHeight());
        residualScore = faceSizeScore / 1.2f + residualScore;
        residualScore *= faceCentrality(face, bitmap);
        // One minus the product of complements. E.g. residual 0.5, smiling 1, others 0: 1 - 0.5 *
        // 0.5 = 0.75.
        return 1.f - (1.f - residualScore)
                * (1.f - smilingScore / 2f)
                * (1.f - eyeScore / 2f)
                * (1.f - eulerY / 1.2f);
    }

    /**
     * Measure how vertically centered a face is on the picture
     */
    private float faceCentrality(Face face, Bitmap bitmap) {
        float bitmapHeight = (float)bitmap.getHeight();
        float threshold = 0.2f;
        // Normalised 0 to 1. Centres between 0.2 and 0.8 score 1, falling linearly to 0 at either
        // edge; e.g. 0.1 gives 0.5.
        float yFaceCenter = (face.getPosition().y + face.getHeight() / 2f) / bitmapHeight;
        if (yFaceCenter < 0.5) {
            return Math.min(threshold, yFaceCenter) / threshold;
        } else {
            return Math.min(threshold, 1 - yFaceCenter) / threshold;
        }
    }

    public static FaceDetector createDefaultDetector() {
        return createDetector(0.1f, true);
    }

    public static FaceDetector createDetector(float minFaceSize, boolean optimizeForLowResolution) {
        FaceDetector.Builder builder = new FaceDetector.Builder(AppState.getInstance().getApplicationContext());

        if (optimizeForLowResolution) {
            builder.setMode(FaceDetector.ACCURATE_MODE)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS);
        }
        else {
            builder.setMode(FaceDetector.FAST_MODE)
                    .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS);
        }

        return builder.setMinFaceSize(minFaceSize)
                .setTrackingEnabled(false)
                .setProminentFaceOnly(false)
                .build();
    }

    public float getTotalScore() {
        if (faceScores == null || faces == null) {
            return 0.0f;
        }

        float totalScore = 0.0f;
        for (float score : faceScores) {
            totalScore += score;
        }

        if (faces.length > 0) {
            // average score per face, reduced the further the number of faces is from 4,
            // by at most 40% of the score
            int idealNumberOfFaces = 4;
            int faceCountFactor = Math.abs(idealNumberOfFaces - faces.length) + 1;
            // Factor squared times 0.02: 4 faces give 0.98, 1 face 0.68, 6 faces 0.82. From 8
            // faces up the 0.60 floor applies.
            float penalty = 1.0f - faceCountFactor * faceCountFactor * 0.02f;
            penalty = Math.max(0.60f, penalty); // reduce at most 40% of the score
            totalScore /= faces.length;
            totalScore *= penalty;
        }

        Logger.verbose("RP-PhotoCuration", "Number of faces detected = " + faces.length + " totalScore = " + totalScore );
        return totalScore;
    }
}

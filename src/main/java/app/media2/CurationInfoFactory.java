/*
 * Converts curation data between JSON and CurationInfo objects in both directions. A photo or
 * video shape is chosen when parsing from the media type string and when serializing from the
 * MediaType enum. Every public method catches any exception, logs it under TAG with a message
 * supplier, and returns an empty Optional rather than throwing. parseCurationInfoJson adds string
 * parsing in front of parseCurationInfo, and toJsonString adds string output after toJsonObject.
 */
package app.media2;

import org.json.JSONArray;
import org.json.JSONObject;
import com.gallavio.util.Log;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.VideoSegmentScore;

import common.Optional;

public class CurationInfoFactory {

    private static final String TAG = "CurationInfoFactory";

    private static void addToArray(JSONArray array, JSONObject object) {
        array.put(object);
    }

    /**
     * Only the exact string "picture" selects the photo shape; any other value, including null, is
     * parsed as a video. Numbers are read with getString and parsed, so a missing required key or
     * an unparsable value throws and ends in the catch below, yielding empty.
     */
    public static Optional<CurationInfo> parseCurationInfo(JSONObject json, String mediaType) {
        try {
            if ("picture".equals(mediaType)) {
                // Only "signature" is optional for photos; score, sharpness, facesscore, version
                // and isnonpersonal must all be present.
                return Optional.of(new CurationInfo(
                        json.has("signature") ? new Signature(json.getString("signature")) : null,
                        Float.parseFloat(json.getString("score")),
                        Float.parseFloat(json.getString("sharpness")),
                        Float.parseFloat(json.getString("facesscore")),
                        json.getString("version"),
                        json.getBoolean("isnonpersonal")));
            }

            // Stays null when "scenesscores" is absent, so the video CurationInfo then receives
            // null rather than an empty array.
            VideoSegmentScore[] videoSegmentScores = null;
            JSONArray scenesScores = json.optJSONArray("scenesscores");
            if (scenesScores != null) {
                videoSegmentScores = new VideoSegmentScore[scenesScores.length()];
                for (int i = 0; i < scenesScores.length(); i++) {
                    JSONObject sceneJson = scenesScores.getJSONObject(i);
                    // Each scene keeps its array index, e.g.
                    // {"starttime":"1500","duration":"3000","score":"0.8"} becomes (1500L, 3000L,
                    // 0.8f); one bad scene fails the whole parse.
                    videoSegmentScores[i] = new VideoSegmentScore(
                            Long.parseLong(sceneJson.getString("starttime")),
                            Long.parseLong(sceneJson.getString("duration")),
                            Float.parseFloat(sceneJson.getString("score")));
                }
            }

            return Optional.of(new CurationInfo(
                    Float.parseFloat(json.getString("score")),
                    videoSegmentScores,
                    json.getString("version"),
                    json.getBoolean("isnonpersonal")));
        } catch (Exception e) {
            Log.error(TAG, () -> formatInfoFailureMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Exceptions thrown inside parseCurationInfo are handled there, so this catch mainly sees text
     * that is not a valid JSON object.
     */
    public static Optional<CurationInfo> parseCurationInfoJson(String curationJson, String mediaType) {
        try {
            return parseCurationInfo(new JSONObject(curationJson), mediaType);
        } catch (Exception e) {
            Log.error(TAG, () -> parseFailureMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * A null info returns empty without logging. The version, isnonpersonal and score keys are
     * always written first; any mediaType other than PHOTO, including null, takes the video
     * branch.
     */
    public static Optional<JSONObject> toJsonObject(CurationInfo curationInfo, MediaType mediaType) {
        if (curationInfo == null) {
            return Optional.empty();
        }

        try {
            JSONObject curationJson = new JSONObject();
            curationJson.put("version", curationInfo.getVersion());
            curationJson.put("isnonpersonal", curationInfo.isNonPersonal());
            curationJson.put("score", curationInfo.getScore());
            if (MediaType.PHOTO.equals(mediaType)) {
                curationJson.put("facesscore", curationInfo.getFacesScore());
                curationJson.put("sharpness", curationInfo.getSharpness());
                // The signature key is omitted when there is none, which matches the
                // has("signature") check in parseCurationInfo.
                if (curationInfo.getSignature() != null) {
                    curationJson.put("signature", curationInfo.getSignature().getCompactString());
                }
            } else {
                JSONArray scenes = new JSONArray();
                // If getSceneScores returns null, this loop throws and the catch makes the whole
                // result empty.
                for (VideoSegmentScore sceneScore : curationInfo.getSceneScores()) {
                    // A scene whose conversion fails is left out, and the remaining scenes are
                    // still written.
                    sceneScoreToJsonObject(sceneScore).ifPresent(sceneJson -> addToArray(scenes, sceneJson));
                }
                curationJson.put("scenesscores", scenes);
            }

            return Optional.of(curationJson);
        } catch (Exception e) {
            Log.error(TAG, () -> formatJsonFailureMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Also writes a per-scene "version" key, which parseCurationInfo does not read back. A null
     * score throws inside the try and gives empty.
     */
    public static Optional<JSONObject> sceneScoreToJsonObject(VideoSegmentScore score) {
        try {
            JSONObject sceneJson = new JSONObject();
            sceneJson.put("starttime", score.getStartTime());
            sceneJson.put("duration", score.getDuration());
            sceneJson.put("score", score.getScore());
            sceneJson.put("version", score.getVersion());
            return Optional.of(sceneJson);
        } catch (Exception e) {
            Log.error(TAG, () -> formatSceneScoreFailureMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Empty whenever toJsonObject is empty; otherwise it is the compact JSON text of that object.
     */
    public static Optional<String> toJsonString(CurationInfo curationInfo, MediaType mediaType) {
        Optional<JSONObject> infoJson = toJsonObject(curationInfo, mediaType);
        return infoJson.isPresent() ? Optional.of(infoJson.get().toString()) : Optional.empty();
    }

    /**
     * The message helpers return fixed text and are passed to Log as lambdas rather than as built
     * strings.
     */
    private static String parseFailureMessage() {
        return "Failed to parse curation json";
    }

    private static String formatInfoFailureMessage() {
        return "Failed to format curation info";
    }

    private static String formatJsonFailureMessage() {
        return "Failed to format curation json";
    }

    private static String formatSceneScoreFailureMessage() {
        return "Failed to format curation json object";
    }
}

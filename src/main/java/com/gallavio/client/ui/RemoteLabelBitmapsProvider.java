/*
 * Supplies cover bitmaps for remote labels. When connected, it asks the server for the first
 * item's thumbnails, downloads the larger of the first two and stores it as a JPEG in the cache
 * directory. When offline, it decodes that cached file. The cache file name depends only on the
 * label id, so each fetch overwrites the earlier cover.
 */
package com.gallavio.client.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.platform.ServiceLocator;

import com.gallavio.client.controller.Controller;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.sapi.SapiClient;
import com.gallavio.util.BitmapUtils;
import com.gallavio.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;

public class RemoteLabelBitmapsProvider {

    private SapiClient sapiClient;

    public RemoteLabelBitmapsProvider (SapiClient sapiClient){
        this.sapiClient = sapiClient;
    }

    /**
     * Example: remote id 42 gives "COVER_42".
     */
    private String coverFileName(long remoteId) {
        return String.format("COVER_%s", remoteId);
    }

    private File coverFile(long remoteId) {
        File cacheDirectory = Controller.getInstance().getUtils().getCacheDirectory();
        return new File(cacheDirectory, coverFileName(remoteId));
    }

    /**
     * @param item a thumbnail entry of a media item
     *
     * @return the size of the thumbnail, 0 if it is missing
     */
    private int getThumbnailSize(JSONObject item) throws JSONException {
        // A non-numeric size makes Integer.valueOf throw NumberFormatException, which
        // fetchRemoteCover catches and turns into a null result.
        return Integer.valueOf(item.optString("size", "0"));
    }

    /**
     * Returns the url of the larger of the first two thumbnails, or null if there are none
     */
    private String pickCoverUrl(JSONArray thumbnails) throws JSONException {
        if (thumbnails != null && thumbnails.length() > 0) {

            int index1Size = getThumbnailSize(thumbnails.getJSONObject(0));
            int index2Size = thumbnails.length() > 1 ? getThumbnailSize(thumbnails.getJSONObject(1)) : 0;

            // Ties go to the first entry: sizes 200 and 400 pick the second url, while 300 and 300
            // pick the first. Entries past index 1 are never looked at.
            if (index1Size >= index2Size) {
                return thumbnails.getJSONObject(0)
                        .getString("url");
            } else {
                return thumbnails.getJSONObject(1)
                        .getString("url");
            }

        }
        return null;
    }

    private Bitmap loadCachedCover(long remoteLabelId) {
        File coverFile = coverFile(remoteLabelId);
        if (coverFile.exists()) {
            return BitmapFactory.decodeFile(coverFile.getPath());
        } else {
            return null;
        }
    }

    private Bitmap fetchRemoteCover(long remoteLabelId, String tagName) {
        try {
            JSONArray fields = new JSONArray();
            fields.put("thumbnails");
            JSONObject response = sapiClient.getFirstItemMetadata(remoteLabelId, fields, tagName);
            // A null response, missing thumbnails or no url all end in null here; the cached cover
            // is not used as a fallback while connected.
            if (response != null) {

                String thumbnailUrl = null;

                if (response.has("thumbnails")) {
                    JSONArray thumbnails = response.getJSONArray("thumbnails");
                    thumbnailUrl = pickCoverUrl(thumbnails);
                }

                // Download the photo
                if (thumbnailUrl != null) {
                    Bitmap bitmap = BitmapUtils.INSTANCE.downloadBitmap(thumbnailUrl);
                    // The cover is saved before returning, so a failed write only prints a stack
                    // trace and the caller still gets the downloaded bitmap.
                    saveCover(bitmap, remoteLabelId);
                    return bitmap;
                }
            } else {
                LogUtils.warn("LabelRemoteBitmapsProvider", () -> metadataErrorMessage(tagName));
            }
        } catch (Exception e) {
            LogUtils.error("LabelRemoteBitmapsProvider", "Failed to get album cover", e);
        }
        return null;
    }

    private static String metadataErrorMessage(String tagName) {
        return "unable to get item metadata for remote label " + tagName;
    }

    private void saveCover(Bitmap bitmap, long remoteLabelId) {

        File coverFile = coverFile(remoteLabelId);

        try (FileOutputStream fOut = new FileOutputStream(coverFile)) {
            // JPEG quality 90 on the 0 to 100 scale; the write replaces any earlier cover for this
            // label.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap getCover(long remoteLabelId, String tagName) {
        // The feature-flag connectivity check only picks network or cache; neither path tries the
        // other when it fails.
        if (ServiceLocator.getFeatureFlags().isConnected()) {
            return fetchRemoteCover(remoteLabelId, tagName);
        } else {
            return loadCachedCover(remoteLabelId);
        }
    }
}

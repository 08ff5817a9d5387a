package app.media4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import app.res.StringResIds;
import settings.AppSettings;

/**
 * The class lets easily share photos and videos using the standard share activity
 */
public final class ShareController {
    /**
     * A utility method that builds proper intent depending on the given items.
     *
     * If only single item given, the intent will contain "send" action. Otherwise
     * the intent will contain "send_multiple" action. If both photos and videos given
     * the intent will have proper type "image/*,video/*" and separate types otherwise.
     *
     * @param items          set of items that should be included into share intent
     * @param requestingActivity    activity
     * @return prepared intent
     */
    private static Intent buildShareIntent(Set<MediaEntity> items, Activity requestingActivity) {
        // Rejecting empty input up front keeps uris.get(0) below from failing on an empty set.
        if (items == null || items.size() == 0)
            throw new IllegalArgumentException("ShareController: itemsToShare - null or empty");

        ArrayList<Uri> uris = new ArrayList<>();
        boolean containPhotos = false, containVideos = false;
        for (MediaEntity item : items) {
            // Only photos and videos add a URI; other entities are passed over.
            if (item.isPhoto() || item.isVideo()) {
                File file = ((MediaItem)item).getAssetUrl().toFile();
                // The authority is the package name plus ".RTFileProvider" and must match the
                // declared FileProvider. The content URI lets the receiving app read the file
                // without file access of its own.
                Uri uri = FileProvider.getUriForFile(requestingActivity,
                        requestingActivity.getPackageName() + ".RTFileProvider", file);
                uris.add(uri);

                containVideos |= item.isVideo();
                containPhotos |= item.isPhoto();
            }
            else
                continue;
        }

        String type;
        Intent intent = new Intent();
        // The action depends on the count of the input set; a single entity that yielded no URI is sent as multiple.
        if (items.size() == 1 && !uris.isEmpty()) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra (Intent.EXTRA_STREAM, uris);
        }

        if (containPhotos && containVideos)
            type = "image/*,video/*";
        else if (containPhotos)
            type = "image/*";
        else
            type = "video/*";

        // The MIME type is normalised to lower case before use.
        intent.setTypeAndNormalize(type);

        return intent;
    }

    public static void shareItem(MediaEntity item, RealTimesGroup group, String shareMode,
                                 Activity requestingActivity) {
        String authority = requestingActivity.getPackageName() + ".RTFileProvider";
        File file = ((MediaItem)item).getAssetUrl().toFile();
        Uri videoUri = FileProvider.getUriForFile(requestingActivity, authority, file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);

        // get share intent flag
        if (AppSettings.getInstance().isShareStoryEnabled()) {
            attachStory((MediaItem)item, group, shareMode, intent);
        }

        intent.setTypeAndNormalize("video/*");
        requestingActivity.startActivity(Intent.createChooser(intent,
                requestingActivity.getString(StringResIds.share_chooser_title)));
    }

    /**
     * Wraps a one-element proxy list in a Bundle. "SharedStory" is both the Bundle key and the
     * intent extra key, so a receiver unwraps both.
     */
    private static void attachStory(MediaItem item, RealTimesGroup group, String shareMode, Intent intent) {
        MediaItemProxy itemProxy = item.toProxy();

        ArrayList<MediaItemProxy> mediaItems = new ArrayList<>(1);
        mediaItems.add(itemProxy);

        Bundle bundle = new Bundle();
        bundle.putSerializable("SharedStory", mediaItems);
        intent.putExtra("SharedStory", bundle);
    }

    public static void shareItems(Set<MediaEntity> items, Activity requestingActivity) {
        // Throws IllegalArgumentException for a null or empty set before any activity is started.
        Intent intent = buildShareIntent(items, requestingActivity);
        requestingActivity.startActivity(Intent.createChooser(intent,
                requestingActivity.getString(StringResIds.share_chooser_title)));
    }
}

package android.source;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.family.IntentItemPlayer;

import app.platform.ServiceLocator;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * Plugin sources should extend this class as this class provides the context of
 * the application.
 */
public abstract class AndroidSourcePlugin extends AbstractSource {

    private static final String TAG_LOG = "AndroidSourcePlugin";

    private Context context;

    /**
     * Subclasses must also call setContext before initialize, which otherwise throws.
     */
    public AndroidSourcePlugin(int sourceId, String localizedName) {
        super(sourceId, localizedName);
    }

    /**
     * The context is checked only after super.initialize has run, so a missing context fails after
     * the superclass is already set up.
     */
    @Override
    public void initialize(Controller controller) {
        super.initialize(controller);
        if (context == null) {
            throw new IllegalStateException("Application context must be set first");
        }
    }

    @Override
    protected ItemPlayer createPlayer() {
        return new IntentItemPlayer(controller, this, -2);
    }

    @Override
    public boolean isAvailableFor(FileLocation location) {
        return isItemPlayable(location.getUri(), location.getLocation());
    }

    protected Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Determines if the given item is playable. MIME types that are playable
     * by default are accepted at once; otherwise the platform is asked for a
     * default activity that can view the item. Local files in the DCIM folder
     * are considered playable as well.
     *
     * @param uri the item's URI
     * @param mimeType the item's MIME type
     */
    private boolean isItemPlayable(String uri, String mimeType) {

        // A source that is not selectable reports nothing as playable, whatever the URI.
        if (!isSelectable()) {
            return false;
        }

        // A null URI is rejected before any logging or lookup.
        if (uri == null) {
            return false;
        }

        if (Log.isLoggable(android.util.Log.DEBUG)) {
            Log.debug(TAG_LOG, "isItemPlayable " + uri + "," + mimeType + "?");
        }

        // Default-playable MIME types succeed without a context, so this check comes before the
        // context test.
        boolean result = ServiceLocator.getUrlParser().isSupportedMimeType(mimeType);
        if (result) {
            Log.info(TAG_LOG, () -> describeDefaultPlayable());
            return true;
        }

        // Only the platform lookup below needs the context; getting here without one is a setup
        // error.
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }

        final PackageManager packageManager = context.getPackageManager();

        // Test if the OS comes with a default handler
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setType(mimeType);

        // Convert local URI to Android file URI and add permission to view document
        // Content URIs are preserved as-is
        Uri playbackUri = uri.startsWith("file://") ? Uri.fromFile(new File(uri.substring("file://".length()))) : Uri.parse(uri);
        viewIntent.setData(playbackUri);
        // setFlags replaces any flags set earlier on this intent rather than adding to them.
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // MATCH_DEFAULT_ONLY so that the intent resolves only to the default handler
        final ResolveInfo resolve = packageManager.resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Any non-null match is enough; the handling package is only logged.
        if (resolve != null) {
            Log.info(TAG_LOG, () -> describeResolvedBy(mimeType, resolve));
            return true;
        }

        // A local file in the DCIM folder is likely playable
        if (uri.startsWith("file://") && uri.indexOf("DCIM") != -1) {
            Log.info(TAG_LOG, () -> describeLocalDcimFile());
            return true;
        }

        Log.info(TAG_LOG, () -> describeNotPlayable());
        return false;
    }

    /**
     * Whether the source supports search.
     *
     * @return true
     */
    @Override
    public boolean isSearchable() {
        return true;
    }

    /**
     * Whether it is possible to select multiple items from the source.
     *
     * @return false
     */
    @Override
    public boolean isMultiSelect() {
        return false;
    }

    /**
     * Whether the source can show thumbnails for its items.
     *
     * @return false
     */
    @Override
    public boolean supportsThumbnails() {
        return false;
    }

    /**
     * Returns a new empty vector on each call, so callers may change it freely.
     */
    @Override
    public Vector<String> getAllowedExtensions() {
        Vector<String> result = new Vector<String>();

        return result;
    }
    
    private static String describeResolvedBy(String mimeType, ResolveInfo resolve) {
        return "Yes, " + mimeType + " is best resolved by " + resolve.activityInfo.packageName; 
    }
    
    private static String describeDefaultPlayable() {
        return "Yes (by default)";
    }
    
    private static String describeLocalDcimFile() { 
        return "Likely, the file is local and belongs to the DCIM folder";
    }
    
    private static String describeNotPlayable() {
        return "No";
    }
}

/*
 * Defines the music media source. It picks a metadata extractor by the origin stored in each
 * record, chooses a player by Android version and offers AAC and MP3 extension filters. It also
 * supplies the storage, root-folder and settings screens. Metadata requests go first to an
 * origin-specific extractor and otherwise to the base class. Cursors over a table are built as
 * MusicMediaSource objects bound to this source and the controller.
 */
package app.media3;

import android.os.Build;

import dropbox.DropboxMusicMetadataItemInfoFactory;
import app.mediasource.MediaSourceQuery;
import app.mediasource.MusicMediaSource;
import messages.MessageLookup;
import app.mediametadata.MediaMetadata;
import app.mediametadata.MetadataExtractor;
import app.mediametadata.MusicMetadataUpgrader;
import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenResult;
import app.screen.ScreenView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.activities.ArtistCollectionFragment;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DummyItemPlayer;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MusicSource extends AbstractMediaSource {
    /**
     * Keyed by the value of a record's origin column; the constructor registers a single entry,
     * for dropbox.
     */
    private final Map<String, MetadataExtractor> sourcesByOrigin = new HashMap<String, MetadataExtractor>();

    public MusicSource() {
        super(512, "music");
        // getSyncHelper() must already work during construction, since the extractor is built from
        // its dropbox origin.
        MetadataExtractor dropboxExtractor = new DropboxMusicMetadataItemInfoFactory(getSyncHelper().getOrigin("dropbox"));
        sourcesByOrigin.put("dropbox", dropboxExtractor);
    }

    @Override
    public ScreenResult getStorage() {
        return new ArtistCollectionFragment();
    }

    @Override
    public List<MetadataExtractor.ColumnDef> extractMetadata(StorageRecord record, String imageName, MessageLookup storage) {
        // origin stays null when the column is missing or unreadable; any exception is swallowed
        // and the record goes to the base extractor.
        String origin = null;
        try {
            origin = record.getString(record.indexOf("origin"));
        } catch (Exception e) {
            // Nothing to do, unknown origin
        }

        // For example, origin "dropbox" uses the registered extractor, while an empty origin or a
        // name with no entry goes to super.extractMetadata.
        if (StringUtils.isNotEmpty(origin)) {
            MetadataExtractor source = sourcesByOrigin.get(origin);
            if (source != null) {
                return source.extractMetadata(record, imageName, storage);
            }
        }
        return super.extractMetadata(record, imageName, storage);
    }

    /**
     * For Android M and greater use {@link BackgroundPlaybackLink}, a dummy player otherwise.
     */
    @Override
    protected ItemPlayer createPlayer() {
        // The dummy player's load never plays: it posts the localized music_play_not_supported
        // text as a toast, sets status -2 and returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new DummyItemPlayer(this, configuration) {
                @Override
                public boolean load(ScreenView view) {
                    String msg = MusicSource.this.storage.getLanguage("music_play_not_supported");
                    MusicSource.this.controller.getSyncManager().postToast(msg);
                    setStatus(-2);
                    return false;
                }
            };
        } else {
            // Each call builds a new link that uses the shared controller and has this source as
            // its plugin.
            return new BackgroundPlaybackLink(controller, this);
        }
    }

    @Override
    protected MediaMetadata createCache() {
        return new MusicMetadataUpgrader();
    }

    @Override
    public ScreenResult getRootFolder() {
        return new SelectiveUploadActivity();
    }

    /**
     * Builds a new list on each call. Labels and extension arrays come from Android resources
     * through the controller's customization, which must be an AndroidCustomization or the cast
     * fails.
     */
    @Override
    public Collection<ExtensionsFilter> getExtensionsFilters() {
        List<ExtensionsFilter> extensions = new ArrayList<ExtensionsFilter>();
        AndroidCustomization customization = (AndroidCustomization) Controller.getInstance().getCustomization();

        extensions.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_aac),
                2131232504,
                customization.getStringArrayRes(R.array.extensions_aac)));
        extensions.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_mp3),
                2131232504,
                customization.getStringArrayRes(R.array.extensions_mp3)));

        return extensions;
    }

    /**
     * Needs a registered audio plugin; the name is the file path of that plugin's storage
     * directory.
     */
    @Override
    public String getMediaTypeName() {
        return getFilePath(MediaTypePluginRegistry.findPlugin("audio").getStorageDir());
    }

    @Override
    protected long getDefaultLastSync() {
        return customization.getUploadMaxFileSize();
    }

    @Override
    public String getLabelType() {
        return "music";
    }

    @Override
    public Vector<String> getAllowedExtensions() {
        Vector<String> allowedExtensions = new Vector<String>();
        allowedExtensions.add("dropbox");
        return allowedExtensions;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public void initialize(Controller controller) {
        super.initialize(controller);

        this.getConfig().loadConfig(null);
    }

    @Override
    public ScreenResult getSettings() {
        return new FullSourceActivity();
    }

    @Override
    public MediaSourceQuery createCursor(Table table) {
        return new MusicMediaSource(table, this, controller);
    }

    public boolean isScanRequired() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * The same "audio" type name that getMediaTypeName looks up in the plugin registry.
     */
    @Override
    public Vector<String> getMediaTypes() {
        Vector<String> mediaTypes = new Vector<String>();
        mediaTypes.add("audio");
        return mediaTypes;
    }

    @Override
    public boolean isRefreshing() {
        return true;
    }
}

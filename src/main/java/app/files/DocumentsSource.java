/*
 * Provides the document media source: it handles the "file" media type from the "dropbox" origin,
 * queries records by modified date, shows them in a list layout and offers extension filters for
 * browsing. Metadata for a record is routed by its "origin" column to a per-origin extractor held
 * in sourcesByName, falling back to the inherited extractor. Thumbnails and previews are null,
 * sync is off, and records are selectable but not deletable.
 */
package app.files;

import android.os.Build;

import app.mediametadata.FilesMetadata;
import app.mediametadata.MediaMetadata;
import app.mediametadata.MetadataExtractor;
import app.mediasource.MediaSourceQuery;
import app.mediasource.ModifiedDateMediaSource;
import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenResult;

import com.gallavio.android.fragments.SelectiveUploadSourceFragment;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.source.PlaybackSpeed;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import dropbox.DropboxFilesMetadataItemInfoFactory;

import messages.MessageLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DocumentsSource extends AbstractMediaSource {

	/**
	 * Maps an origin name, as stored in a record's "origin" column, to the extractor for that
	 * origin; the "dropbox" key matches the single origin returned by getOrigins.
	 */
	private final Map<String,MetadataExtractor> sourcesByName = new HashMap<>();
	{
		// Instance initializers run after the superclass constructor and before the constructor
		// body, so getSyncHelper is called before this class's own constructor has finished.
		sourcesByName.put("dropbox",
				new DropboxFilesMetadataItemInfoFactory(getSyncHelper().getOrigin("dropbox")));
	}

	@Override
	public List<MetadataExtractor.ColumnDef> extractMetadata(StorageRecord data, String type, MessageLookup messageLookup) {
		// Stays null when the column is absent or unreadable, because any exception from the
		// lookup is swallowed; that sends the record to the inherited extractor. Example: origin
		// "dropbox" uses the registered extractor, while a null, empty or unregistered origin such
		// as "box" falls through to super.
		String cloudName = null;
		try {
			cloudName = data.getString(data.getColumnIndex("origin"));
		}catch (Exception ignore){
		}
		if(StringUtils.isNotEmpty(cloudName)) {
			MetadataExtractor datum = sourcesByName.get(cloudName);
			if(datum != null){
				return datum.extractMetadata(data, type, messageLookup);
			}
		}
		return super.extractMetadata(data, type, messageLookup);
	}

	public DocumentsSource() {
		super(256, "files");
	}

	@Override
	protected MediaMetadata createCache() {
		return new FilesMetadata();
	}

	@Override
	public ScreenResult getRootFolder() {
		return new SelectiveUploadSourceFragment();
	}

	@Override
	public Collection<ExtensionsFilter> getExtensionsFilters() {
        // A new list of eight filters is built on each call, in this fixed order; each pairs a
        // localized label, an icon and an extension array read from resources.
        List<ExtensionsFilter> filters = new ArrayList<>();
        // The cast assumes the controller's customization is an AndroidCustomization; any other
        // type throws ClassCastException.
        AndroidCustomization customization = (AndroidCustomization) Controller.getInstance().getCustomization();
        filters.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_pdf), R.drawable.pdf_file_48, customization.getStringArrayRes(R.array.extensions_pdf)));
        filters.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_document), R.drawable.word_48, customization.getStringArrayRes(R.array.extensions_document)));
        filters.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_presentation), R.drawable.powerpoint_48, customization.getStringArrayRes(R.array.extensions_presentation)));
        filters.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_spreadsheet), R.drawable.excel_48, customization.getStringArrayRes(R.array.extensions_spreadsheet)));
        filters.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_media), R.drawable.play_48, customization.getStringArrayRes(R.array.extensions_media)));
        filters.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_text), R.drawable.txt_48, customization.getStringArrayRes(R.array.extensions_text)));
        filters.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_webpage), R.drawable.web_48, customization.getStringArrayRes(R.array.extensions_webpage)));
        filters.add(new ExtensionsFilter(customization.getStringRes(R.string.filter_by_extension_archive), R.drawable.archive_48, customization.getStringArrayRes(R.array.extensions_archive)));
        return filters;
	}

	@Override
	public ScreenResult getSettings() {
        return new FileListFragment();
    }

	@Override
	public MediaSourceQuery createCursor(Table table) {
		// Records are queried through ModifiedDateMediaSource, bound to this source and the
		// inherited controller.
		return new ModifiedDateMediaSource(table, this, controller);
	}

	@Override
	public String getLabelType() {
		return "docs";
	}

	@Override
	public String getMediaTypeName() {
		return getFilePath(MediaTypePluginRegistry.findPlugin("file").getStorageDir());
	}

    @Override
    protected long getDefaultLastSync() {
        return customization.getUploadMaxFileSize();
    }

	@Override
	public boolean isSearchable() {
		return true;
	}

	public boolean requiresStoragePermission() {
		// Q is API level 29, so a device on API 28 returns true and one on 29 or later returns
		// false.
		int currentSdk = Build.VERSION.SDK_INT;
		return currentSdk < Build.VERSION_CODES.Q;
	}

	@Override
	public Vector<String> getMediaTypes() {
		Vector<String> supportedPathTypes = new Vector<>();
		// Only the "file" media type is listed, the same plugin name looked up in
		// getMediaTypeName.
		supportedPathTypes.add("file");
		return supportedPathTypes;
	}

	@Override
	public Vector<String> getOrigins() {
		Vector<String> sup = new Vector<>();
		sup.add("dropbox");
		return sup;
	}

	@Override
	public PlaybackSpeed getThumbnail(StorageRecord data, boolean displayNames, PlaybackSpeed currentSpeed) {
		// Documents have no thumbnail, so null is returned for every record and speed.
		return null;
	}

	@Override
	public PlaybackSpeed getPreview(StorageRecord data, boolean displayNames, PlaybackSpeed currentSpeed) {
        return null;
    }

	@Override
	public boolean isSyncEnabled() {
		return false;
	}
	
	@Override
	public boolean isSelectable() {
		return true;
	}

	public boolean isDeletable() {
		return false;
	}

	@Override
	public ThumbnailsGridView.LayoutType getLayoutType() {
		return ThumbnailsGridView.LayoutType.List;
	}

	@Override
	public void initialize(Controller controller) {
		// The inherited initialize runs first, then the config is loaded with a null argument.
		super.initialize(controller);
		getConfig().loadConfig(null);
	}
}

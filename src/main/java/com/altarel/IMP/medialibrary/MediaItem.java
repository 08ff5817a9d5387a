/*
 * Represents one media library entry (photo, video or audio) whose values live in the property map
 * inherited from MediaEntity, and reads and writes them through the MediaProperty constants
 * declared here. Kind checks such as isPhoto and isVideo test bits of the stored media type int,
 * and photo curation data (scores and a signature) counts only while flag 0x1000 is set.
 * createFromProxy and toProxy convert between this class and the SDK's MediaItemProxy, including
 * unit changes for duration and the ext-scheme identifier. requestAssetUrl and
 * requestAssetUrlFromDevice resolve which device holds the item via findItemOnDevice and report
 * asynchronously through ResultCallback2. A wrapping VirtualMediaItem, when set, is told of every
 * property change.
 */
package com.altarel.IMP.medialibrary;

import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateFormat;

import com.altarel.IMP.device.CloudDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PrimaryLocalDevice;
import com.altarel.IMP.scanner.MediaFileScanner;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.ui.viewcontroller.ViewControllerUtils;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.realtimes.sdksupport.SignatureProxy;
import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import common.DateFormats;
import logging.Logger;
import common.UrlHelper;
import app.media4.CurationMetrics;
import app.media4.SignatureCache;
import app.res.StringResIds;
import settings.AppSettings;

public class MediaItem extends MediaEntity {

	/**
	 * The typed getters and setters below pass these constants to the inherited
	 * getValueFor…/setValueFor… helpers, so renaming a key string changes which stored value is
	 * read.
	 */
	public static final MediaProperty mediaType = new MediaProperty("MEDIATYPE", 8192L);
	public static final MediaProperty playbackDuration = new MediaProperty("PLAYBACKDURATION", 16384L);
	public static final MediaProperty artworkUrl = new MediaProperty("ARTWORKURL", 32768L);
	public static final MediaProperty artist = new MediaProperty("ARTIST", 65536L);
	public static final MediaProperty artistId = new MediaProperty("ARTIST_ID", 131072L);
	public static final MediaProperty artistArtworkUrl = new MediaProperty("ARTISTARTWORKURL", 262144L);
	public static final MediaProperty assetUrl = new MediaProperty("ASSETURL", 524288L);
	public static final MediaProperty assetSource = new MediaProperty("ASSETSOURCE", 1048576L);
	public static final MediaProperty fileName = new MediaProperty("FILENAME", 2097152L);
	public static final MediaProperty category = new MediaProperty("CATEGORY", 1L);
	public static final MediaProperty fileSize = new MediaProperty("FILESIZE", 4194304L);
	public static final MediaProperty localFileLocation = new MediaProperty("LOCALFILELOCATION", 8388608L);
	public static final MediaProperty localFileOrigin = new MediaProperty("LOCALFILEORIGIN", 16777216L);
	public static final MediaProperty sharedMaster = new MediaProperty("SHAREDMASTER", 33554432L);
	public static final MediaProperty playCount = new MediaProperty("PLAYCOUNT", 67108864L);
	public static final MediaProperty lastPlayedDate = new MediaProperty("LASTPLAYEDDATE", 134217728L);
	public static final MediaProperty lastPlayedPosition = new MediaProperty("LASTPLAYEDPOSITION", 268435456L);
	public static final MediaProperty containerFileType = new MediaProperty("CONTAINERFILETYPE", 536870912L);
	public static final MediaProperty audioCodecs = new MediaProperty("AUDIOCODECS", 1L);
	public static final MediaProperty videoCodecs = new MediaProperty("VIDEOCODECS", 1L);
	public static final MediaProperty containerBitrate = new MediaProperty("CONTAINERBITRATE", 1L);
	public static final MediaProperty audioBitrate = new MediaProperty("AUDIOBITRATE", 1L);
	public static final MediaProperty videoBitrate = new MediaProperty("VIDEOBITRATE", 1L);
	public static final MediaProperty videoProfile = new MediaProperty("VIDEOPROFILE", 1L);
	public static final MediaProperty videoProfileLevel = new MediaProperty("VIDEOPROFILELEVEL", 1L);
	public static final MediaProperty videoBFrameLevel = new MediaProperty("VIDEOBFRAMELEVEL", 1L);
	public static final MediaProperty videoWidth = new MediaProperty("VIDEOWIDTH", 1073741824L);
	public static final MediaProperty videoHeight = new MediaProperty("VIDEOHEIGHT", 2147483648L);
	public static final MediaProperty videoFrameRate = new MediaProperty("VIDEOFRAMERATE", 1L);
	public static final MediaProperty audioProfile = new MediaProperty("AUDIOPROFILE", 1L);
	public static final MediaProperty audioProfileLevel = new MediaProperty("AUDIOPROFILELEVEL", 1L);
	public static final MediaProperty audioChannelCount = new MediaProperty("AUDIOCHANNELCOUNT", 1L);
	public static final MediaProperty audioSampleRate = new MediaProperty("AUDIOSAMPLERATE", 1L);
	public static final MediaProperty audioSampleFormat = new MediaProperty("AUDIOSAMPLEFORMAT", 1L);
	public static final MediaProperty lastItemSharedFromDate = new MediaProperty("LASTITEMSHAREDFROMDATE", 4294967296L);
	public static final MediaProperty lastItemSharedToDate = new MediaProperty("LASTSITEMHAREDTODATE", 8589934592L);
	public static final MediaProperty orientation = new MediaProperty("ORIENTATION", 1L);
	public static final MediaProperty sharpness = new MediaProperty("SHARPNESS", 1L);
	public static final MediaProperty qualityScore = new MediaProperty("QUALITYSCORE", 1L);
	public static final MediaProperty vivacity = new MediaProperty("VIVACITY", 1L);
	public static final MediaProperty faces = new MediaProperty("FACES", 1L);

	public static final MediaProperty curationVersion = new MediaProperty("CURATIONVERSION", 1L);
	public static final MediaProperty externalMediaId = new MediaProperty("EXTERNALMEDIAID", 1L);
	public static final MediaProperty storageType = new MediaProperty("STORAGETYPE", 1L);
	public static final MediaProperty dateTaken = new MediaProperty("DATETAKEN", 1L);
	public static final MediaProperty latitude = new MediaProperty("LATITUDE", 17179869184L);
	public static final MediaProperty longitude = new MediaProperty("LONGITUDE", 34359738368L);
	public static final MediaProperty groupNames = new MediaProperty("GROUPNAMES", 1L);
	public static final MediaProperty groupPersonIds = new MediaProperty("GROUPPERSIDS", 1L);
	public static final MediaProperty groupIds = new MediaProperty("GROUPIDS", 1L);
	public static final MediaProperty sharedFromIds = new MediaProperty("SHAREDFROMIDS", 1L);
	public static final MediaProperty sharedToIds = new MediaProperty("SHAREDTOIDS", 1L);

	/**
	 * Shared by every instance; only getSharpness draws from it, to fill a missing sharpness on
	 * uncurated photos.
	 */
	private static Random random = new Random();

	/**
	 * Filled once by the static block below with four properties and not changed afterwards in
	 * this class.
	 */
	private static HashSet<MediaProperty> changeTrackedProperties = new HashSet<MediaProperty>(4);

	static {
		changeTrackedProperties.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
		changeTrackedProperties.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
		changeTrackedProperties.add(playCount);
		changeTrackedProperties.add(MediaEntity.PROPERTY_TITLE_NORMALIZED);
	}

	/**
	 * Filled once at class load by the static block below, in the order listed; it holds 50
	 * properties, fewer than the full constant list above.
	 */
	private static ArrayList<MediaProperty> savedProperties = new ArrayList<MediaProperty>(33);
	static {
		savedProperties.add(MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID);
		savedProperties.add(MediaEntity.PROPERTY_PERSISTENT_ID);
		savedProperties.add(MediaEntity.PROPERTY_TITLE);
		savedProperties.add(MediaEntity.PROPERTY_TITLE_NORMALIZED);
		savedProperties.add(MediaEntity.PROPERTY_DEVICE_ID);
		savedProperties.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
		savedProperties.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
		savedProperties.add(MediaEntity.PROPERTY_DESCRIPTION);
		savedProperties.add(mediaType);
		savedProperties.add(playbackDuration);
		savedProperties.add(artworkUrl);
		savedProperties.add(artist);
		savedProperties.add(artistId);
		savedProperties.add(artistArtworkUrl);
		savedProperties.add(MediaEntity.PROPERTY_RELEASE_DATE);
		savedProperties.add(assetUrl);
		savedProperties.add(MediaItem.assetSource);
		savedProperties.add(fileName);
		savedProperties.add(fileSize);
		savedProperties.add(localFileLocation);
		savedProperties.add(localFileOrigin);
		savedProperties.add(playCount);
		savedProperties.add(lastPlayedDate);
		savedProperties.add(lastPlayedPosition);
		savedProperties.add(containerFileType);
		savedProperties.add(audioCodecs);
		savedProperties.add(videoCodecs);
		savedProperties.add(containerBitrate);
		savedProperties.add(audioBitrate);
		savedProperties.add(videoBitrate);
		savedProperties.add(videoProfile);
		savedProperties.add(videoProfileLevel);
		savedProperties.add(videoBFrameLevel);
		savedProperties.add(videoWidth);
		savedProperties.add(videoHeight);
		savedProperties.add(videoFrameRate);
		savedProperties.add(audioProfile);
		savedProperties.add(audioProfileLevel);
		savedProperties.add(audioChannelCount);
		savedProperties.add(audioSampleRate);
		savedProperties.add(audioSampleFormat);
		savedProperties.add(sharedMaster);
		savedProperties.add(MediaEntity.PROPERTY_SHARE_STATE);
		savedProperties.add(MediaEntity.PROPERTY_FLAGS);
		savedProperties.add(lastItemSharedFromDate);
		savedProperties.add(lastItemSharedToDate);
		savedProperties.add(MediaItem.orientation);
		savedProperties.add(MediaEntity.PROPERTY_LOCATION_NAME);
		savedProperties.add(latitude);
		savedProperties.add(longitude);
	}

	public MediaItem() {
		super();
	}

	/**
	 * Passes the row id, cache choice and preloaded or on-demand property sets straight to
	 * MediaEntity; this class adds no state of its own here.
	 */
	public MediaItem(long uniqueID, boolean useRowCache, PropertyMap propertyMap, PropertySet onDemandProperties) {
		super(uniqueID, useRowCache, propertyMap, onDemandProperties);
	}

	public MediaItem(PropertyMap propertyMap, boolean persistent) {
		super(propertyMap, persistent);
	}

	/**
	 * The virtual item that wraps this one, if any; isVirtual instead tells whether this object
	 * itself is a VirtualMediaItem.
	 */
	private VirtualMediaItem virtualItem = null;

	protected void setVirtualItem(VirtualMediaItem item) {
		virtualItem = item;
	}

	public VirtualMediaItem getVirtualItem() {
		return virtualItem;
	}

	public boolean isVirtual() {
		return this instanceof VirtualMediaItem;
	}

	@Override
	protected void updatePropertyChanges(MediaProperty property) {
		// The base class records the change first, then the wrapper is updated, so the virtual
		// item sees the same property after this item has it.
		super.updatePropertyChanges(property);

		VirtualMediaItem virtualItem = getVirtualItem();

		if (virtualItem != null) {
			virtualItem.updatePropertyChanges(property);
		}
	}

	@Override
	public double getShareDurationLimit() {
		return 0;
	}

	/**
	 * Plain flag kept only through isPending and setPending; nothing else in this class reads it.
	 */
	private boolean pending = false;

	@Override
	public String getAugmentedTitle() {
		// getTitle is overridden below to return "" for null, so strTitle is normally non-null
		// here.
		String strTitle = getTitle();
		String strDate = "";

		Date releaseDate = getReleaseDate();

		if (releaseDate != null) {
			strDate = DateFormats.getInstance().getDateFormat().format(releaseDate);
		}

		// A title counts as missing when it is empty or made only of spaces and no-break spaces
		// (0x00a0).
		boolean noTitle = true;

		if (strTitle != null) {
			int len = strTitle.length();

			for (int idx = 0; idx < len; idx++) {
				char ch = strTitle.charAt(idx);

				if (ch != ' ' && ch != (char) 0x00a0) {
					noTitle = false;
					break;
				}
			}
		}

		// With no usable title the method returns just the formatted release date, or "" when
		// there is none; for example a title of "  " with a date yields the bare date string.
		if (!noTitle) {
			Resources res = AppState.getInstance().getResources();

			if (ViewControllerUtils.isNotEmpty(strDate)) {
				// The resource format takes the title first and the date second.
				strDate = String.format(res.getString(StringResIds.augmented_title_with_date), strTitle, strDate);
			}
			else {
				strDate = String.format(res.getString(StringResIds.augmented_title), strTitle);
			}
		}

		return strDate;
	}

	@Override
	public final boolean isCustomAction() {
		// Each kind test masks the stored media type; a type of 0 makes all of them false.
		return (getMediaType() & 0x1000000) != 0;
	}

	@Override
	public final boolean isPhoto() {
		return (getMediaType() & 0x10000) != 0;
	}

	@Override
	public final boolean isVideo() {
		// Any bit in 0xff00 counts as video, so the 32768 (0x8000) that createFromProxy stores for
		// videos passes here.
		return (getMediaType() & 0xff00) != 0;
	}

	@Override
	public final boolean isRealTimesVideo() {
		// Same video test as isVideo, plus bit 0x100 of the local file origin.
		return (getMediaType() & 0xff00) != 0 && (getLocalFileOrigin() & 0x100) != 0;
	}

	@Override
	public boolean isAudio() {
		int mediaType = getMediaType();

		// The low byte marks audio, but bit 0x800 excludes it; for example 0x801 is not audio, and
		// since 0x800 lies inside 0xff00 it is video instead.
		return (mediaType & 0xff) != 0 && (mediaType & 0x800) == 0;
	}

	@Override
	public boolean isPlayable() {
		// Audio items are not playable here, only video and photo.
		return isVideo() || isPhoto();
	}

	@Override
	public boolean mediaEntityContainedItemEqual(Object o) {
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof MediaItem)) {
			return false;
		}

		MediaItem item = (MediaItem) o;
		boolean ret = comareTwoArrays(getParticipants(), item.getParticipants());

		if (ret) {
			ret = comareTwoArrays(getSharedFromParticipants(), item.getSharedFromParticipants());
		}
		if (ret) {
			ret = comareTwoArrays(getSharedToParticipants(), item.getSharedToParticipants());
		}

		return ret;
	}

	@Override
	public boolean isExternal() {
		return external;
	}

	/**
	 * Returns null when the proxy's asset URI is missing or does not parse, and also when the
	 * scanner cannot build an item for a file path.
	 */
	public static MediaItem createFromProxy(MediaItemProxy proxy) {
		URL assetUrl = parseAssetUrl(proxy.getAssetUri());

		if (assetUrl == null) {
			return null;
		}

		URL artworkUrl = parseAssetUrl(proxy.getArtworkUri());
		MediaItem item = new MediaItem();
		// The identifier combines the ext scheme, the asset's scheme and the SDK identifier;
		// toProxy strips it back to the path when sending the item out.
		URL itemIdentifier = new URL("ext", assetUrl.getScheme(), proxy.getIdentifier());
		String persistentId = itemIdentifier.toString();
		item.setPersistentID(persistentId);

		if (proxy.getWidth() != 0) {
			item.setVideoWidth(proxy.getWidth());
			item.setVideoHeight(proxy.getHeight());
		}

		// Only the content scheme is non-external; every other scheme, apart from file which is
		// handled first, reaches the external branch below.
		boolean external = !assetUrl.getScheme().equals("content");

		if ("file".equals(assetUrl.getScheme())) {
			// For file assets the first item is dropped and the scanner builds a fresh one from
			// the path, using the same persistent ID.
			item = MediaFileScanner.createItem(assetUrl.getPath(), null, persistentId);

			if (item == null) {
				return null;
			}
		}
		else if ("content".equals(assetUrl.getScheme())) {
			item.setAssetUrl(assetUrl);
			item.setArtworkURL(artworkUrl);

			if (proxy.getMediaType().getMediaType() == MediaType.PHOTO) {
				// 65536 (0x10000) is the bit isPhoto tests and 32768 (0x8000) falls within
				// isVideo's 0xff00 mask; any other SDK type leaves the media type unset.
				item.setMediaType(65536);
			}
			else if (proxy.getMediaType().getMediaType() == MediaType.VIDEO) {
				item.setMediaType(32768);
			}

		}
		else if (external) {
			// AppSettings fills in the asset and artwork URLs for schemes this class does not
			// handle itself.
			AppSettings.getInstance().setupExternalItem(item, assetUrl, artworkUrl);
			if (proxy.getMediaType().getMediaType() == MediaType.PHOTO) {
				item.setMediaType(65536);
			}
			else if (proxy.getMediaType().getMediaType() == MediaType.VIDEO) {
				item.setMediaType(32768);
			}
		}

		item.setGlobalPersistentID(persistentId);
		item.setTitle(proxy.getTitle());
		item.setReleaseDate(proxy.getReleaseDate());
		// The SDK gives milliseconds and the library stores seconds; for example 4500 becomes 4.5.
		item.setPlaybackDuration(proxy.getDuration() / 1000.0);

		// Curation scores are copied only for photos, and flag 0x1000 is set afterwards so that
		// getSignature, getVivacity and getFaces will return them.
		if (proxy.getMediaType().getMediaType() == MediaType.PHOTO && proxy.getCurationInfo() != null) {
			CurationInfoProxy curationInfo = proxy.getCurationInfo();
			item.setVivacity(curationInfo.getScore());
			item.setSharpness(curationInfo.getSharpness());
			item.setFaces(curationInfo.getFacesScore());
			item.saveSignature(Signature.fromProxy(curationInfo.getSignature()));
			item.setCurationVersion(curationInfo.getVersion());
			item.setFlags(item.getFlags() | 0x1000);
		}

		// Kept opaque and handed back unchanged by toProxy.
		item.extraData = proxy.getExtraData();

		return item;
	}

	/**
	 * A URI whose string the URL class rejects with IllegalArgumentException is logged and yields
	 * null instead of throwing.
	 */
	private static URL parseAssetUrl(Uri uri) {
		URL assetUrl = null;

		if (uri == null) {
			return null;
		}

		try {
			assetUrl = new URL(uri.toString());
		}
		catch (IllegalArgumentException e) {
			Logger.warn("RP-MediaLibrary", "SDK media item assetUri cannot be parsed to URL: " + uri.toString());
		}

		return assetUrl;
	}

	private boolean external = false;

	/**
	 * Created lazily by getParticipants, so callers always get a list.
	 */
	private List<String> participants = null;

	/**
	 * Cached signature, loaded from SignatureCache on the first getSignature call that succeeds.
	 */
	private Signature signature = null;

	public List<String> getParticipants() {
		// A null passed to setParticipants is replaced by a new empty list on the next call.
		if (participants == null) {
			participants = new ArrayList<String>(1);
		}
		return participants;
	}

	public void setParticipants(List<String> participantsArray) {
		participants = participantsArray;
	}

	public void setAssetSource(String assetSource) {
		Logger.verbose("RP-MediaLibrary", "setAssetSource: " + assetSource);
		setValueForStringProperty(MediaItem.assetSource, assetSource);
	}

	public void setCategory(String category) {
		setValueForStringProperty(MediaItem.category, category);
	}

	public void setFileName(String fileName) {
		Logger.verbose("RP-MediaLibrary", "setFileName: " + fileName);
		setValueForStringProperty(MediaItem.fileName, fileName);
	}

	public void setFileSize(long fileSize) {
		Logger.verbose("RP-MediaLibrary", "setFileSize: " + fileSize);
		setValueForLongProperty(MediaItem.fileSize, fileSize);
	}

	public String getAssetSource() {
		return getValueForStringProperty(MediaItem.assetSource);
	}

	public String getFileName() {
		return getValueForStringProperty(MediaItem.fileName);
	}

	public long getFileSize() {
		return getValueForLongProperty(MediaItem.fileSize);
	}

	// Average bitrate in bits per second, 0 when the duration is unknown
	public long getAverageBitrate() {
		long bits = getFileSize() * 8L;
		// Truncating the seconds to a whole number means any duration under one second also gives
		// 0; for example 1,000,000 bytes over 8.9 s becomes 8,000,000 bits / 8 = 1,000,000.
		long duration = (long) getPlaybackDuration();
		if (duration == 0L) {
			return 0L;
		}
		return bits / duration;
	}

	//create new StoryFactory
	@Override
	public ShareEvent createNewShareByMeEvent() {
		return new StoryFactory();
	}

	//create new ShareToMeEvent
	@Override
	public ShareEvent createNewShareToMeEvent() {
		return new ShareToMeEvent();
	}

	/**
	 * Builds the search tag only when none is stored, so a stored tag is kept as is until
	 * something clears it.
	 */
	protected final void generateSearchTag() {
		String searchTag = getValueForStringProperty(MediaEntity.PROPERTY_TITLE_NORMALIZED);

		if (searchTag == null || searchTag.isEmpty()) {
			String title = IMPUtil.normalize(getTitle());
			String location = IMPUtil.normalize(getLocationName());
			StringBuilder builder = new StringBuilder();
			if (title != null && !title.isEmpty()) {
				// Each part is prefixed with a space, so a non-empty tag starts with one; with no
				// title, location or date the stored tag is "".
				builder.append(' ');
				builder.append(title);
			}
			if (location != null && !location.isEmpty()) {
				builder.append(' ');
				builder.append(location);
			}

			Date date = getReleaseDate();

			if (date != null) {
				builder.append(' ');
				// The date is written in the device's long date format for the app context, so the
				// tag text follows the current locale.
				builder.append(IMPUtil.normalize(DateFormat.getLongDateFormat(
						AppState.getInstance().getApplicationContext()).format(date)));
			}

			searchTag = builder.toString();
			setValueForStringProperty(MediaEntity.PROPERTY_TITLE_NORMALIZED, searchTag);
		}
	}

	@Override
	public void prepareForSave() {
		// The search tag is built here, at save time, rather than on every title or date change.
		generateSearchTag();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		resetSearchFlag();
	}

	@Override
	public void setReleaseDate(Date releaseDate) {
		// the search tag only needs a rebuild when a date appears for the first time
		boolean resetSearch = releaseDate != null && getReleaseDate() == null;
		// The check above reads the old date, so it has to run before the new date is stored.
		super.setReleaseDate(releaseDate);
		if (resetSearch) {
			resetSearchFlag();
		}
	}

	@Override
	public Date getLastModificationDate() {
		// The stored modification date only decides between null and a derived value; it is not
		// returned itself.
		Date mod = super.getLastModificationDate();
		if (mod == null)
			return null;
		Date lastPlayed = getLastPlayedDate();
		Date libraryManualInsertionDate = getLibraryManualInsertionDate();
		// The last played date is used unless it is missing or not later than the manual insertion
		// date, in which case that insertion date is returned, and it can be null for
		// auto-uploaded items.
		if (lastPlayed == null || (libraryManualInsertionDate != null && !lastPlayed.after(libraryManualInsertionDate))) {
			lastPlayed = libraryManualInsertionDate;
		}
		return lastPlayed;
	}

	public Signature getSignature() {
		// Callers must check isPhoto first; any other item throws.
		if (!isPhoto()) {
			throw new IllegalArgumentException();
		}

		if (hasCurationFlag()) {
			try {
				if (signature == null) {
					// Loaded once and cached; a failed load leaves the field null, so the next
					// call tries again.
					signature = SignatureCache.getInstance().load(this);
				}
			}
			catch (Exception e) {
				Logger.error("RP-PhotoCuration", "Failed to retreive photo signature! ", e);
				return null;
			}
			return signature;
		}
		// Without the curation flag the method returns null, even if a signature was cached
		// earlier.
		return null;
	}

	public Uri getAssetUri() {
		URL assetURL = getAssetUrl();
		Uri assetUri = null;

		if (assetURL != null) {
			// Device-specific schemes are resolved to a concrete URL first; other schemes are
			// converted as they are.
			if ("vzw".equals(assetURL.getScheme())) {
				assetURL = CloudDevice.resolveUrl(assetURL);
			}
			else if ("gendev".equals(assetURL.getScheme())) {
				assetURL = PrimaryLocalDevice.resolveUrl(assetURL);
			}

			// Returns null when no asset URL is stored.
			assetUri = Uri.parse(UrlHelper.toUriString(assetURL.toString()));
		}

		return assetUri;
	}

	public URL getArtworkURL() {
		return getValueForURLProperty(artworkUrl);
	}

	public URL getArtistArtworkUrl() {
		return getValueForURLProperty(artistArtworkUrl);
	}

	public double getPlaybackDuration() {
		return getValueForDoubleProperty(playbackDuration);
	}

	public int getAudioBitrate() {
		return getValueForIntProperty(audioBitrate);
	}

	public int getVideoBitrate() {
		return getValueForIntProperty(videoBitrate);
	}

	public int getVideoHeight() {
		return getValueForIntProperty(videoHeight);
	}

	public int getVideoWidth() {
		return getValueForIntProperty(videoWidth);
	}

	public int getPlayCount() {
		return getValueForIntProperty(playCount);
	}

	public URL getAssetUrl() {
		return getValueForURLProperty(assetUrl);
	}

	public void setAssetUrl(URL assetUrl) {
		setValueForURLProperty(MediaItem.assetUrl, assetUrl);
	}

	// Names the story export and the asset cache use (stories5)
	public static final MediaProperty creator = new MediaProperty("CREATOR", 1L);
	public static final MediaProperty versionTag = new MediaProperty("VERSIONTAG", 1L);

	/** The app that made the item ("realtimes_android" for an exported story). */
	public void setCreator(String creatorName) {
		setValueForStringProperty(creator, creatorName);
	}

	public String getCreator() {
		return getValueForStringProperty(creator);
	}

	public String getVersionTag() {
		return getValueForStringProperty(versionTag);
	}

	public URL getUrl() {
		return getAssetUrl();
	}

	/** The playback duration, in seconds. */
	public double getDuration() {
		return getPlaybackDuration();
	}

	public Date getModificationDate() {
		return getLastModificationDate();
	}

	public boolean isLocalFile() {
		return getAssetUrl() != null && "file".equals(getAssetUrl().getScheme());
	}

	/** The item itself when its asset is a file on this device, else null (it must be fetched). */
	public MediaItem getLocalItem() {
		// Checks the file system on every call, so the result can change if the file is removed.
		return isLocalFile() && getAssetUrl().toFile().exists() ? this : null;
	}

	public void setArtworkURL(URL artworkURL) {
		setValueForURLProperty(artworkUrl, artworkURL);
	}

	public void setPlaybackDuration(double playbackDuration) {
		setValueForDoubleProperty(MediaItem.playbackDuration, playbackDuration);
	}

	public void setVideoHeight(int videoHeightVal) {
		setValueForIntProperty(videoHeight, videoHeightVal);
	}

	public void setVideoWidth(int videoWidthVal) {
		setValueForIntProperty(videoWidth, videoWidthVal);
	}

	public void setArtist(String artistName) {
		setValueForStringProperty(artist, artistName);
	}

	public void setArtistId(String id) {
		setValueForStringProperty(artistId, id);
	}

	public int getAudioCodecs() {
		return getValueForIntProperty(audioCodecs);
	}

	public int getVideoCodecs() {
		return getValueForIntProperty(videoCodecs);
	}

	public void setAudioBitrate(int bitrate) {
		setValueForIntProperty(audioBitrate, bitrate);
	}

	public void setAudioCodecs(int audioCodecs) {
		setValueForIntProperty(MediaItem.audioCodecs, audioCodecs);
	}

	public void setVideoCodecs(int videoCodecs) {
		setValueForIntProperty(MediaItem.videoCodecs, videoCodecs);
	}

	public void setContainerFileType(int containerFileType) {
		setValueForIntProperty(MediaItem.containerFileType, containerFileType);
	}

	public int getContainerFileType() {
		return getValueForIntProperty(MediaItem.containerFileType);
	}

	public String getArtist() {
		return getValueForStringProperty(artist);
	}

	public String getArtistId() {
		return getValueForStringProperty(artistId);
	}

	public Location getLocation() {
		return new Location(this);
	}

	/**
	 * Name, city, region and country are always overwritten, with null too; coordinates change
	 * only when asked.
	 */
	public void applyLocation(Location location, boolean updateCoordinates) {
		setLocationName(location.getName());
		setLocationCity(location.getCity());
		setLocationRegion(location.getRegion());
		setLocationCountry(location.getCountry());

		if (updateCoordinates) {
			setLatitude(location.getLatitude());
			setLongitude(location.getLongitude());
		}
	}

	public void setLocalFileLocation(int localFileLocation) {
		setValueForIntProperty(MediaItem.localFileLocation, localFileLocation);
	}

	public int getLocalFileLocation() {
		return getValueForIntProperty(MediaItem.localFileLocation);
	}

	public void setLocalFileOrigin(int localFileOrigin) {
		Logger.verbose("RP-MediaLibrary", "setLocalFileOrigin: " + localFileOrigin);
		setValueForIntProperty(MediaItem.localFileOrigin, localFileOrigin);
	}

	public int getLocalFileOrigin() {
		return getValueForIntProperty(MediaItem.localFileOrigin);
	}

	public void setMediaType(int mediaTypeValue) {
		setValueForIntProperty(MediaItem.mediaType, mediaTypeValue);
	}

	public int getMediaType() {
		return getValueForIntProperty(mediaType);
	}

	public void setPlayCount(int playCountValue) {
		setValueForIntProperty(MediaItem.playCount, playCountValue);
	}

	public void setLastPlayedDate(Date lastPlayedDateVal) {
		// Stores the date only when doNotMoveBackDate returns non-null for the new date and the
		// current property; otherwise the old date stays.
		if (doNotMoveBackDate(lastPlayedDateVal, MediaItem.lastPlayedDate) != null) {
			setValueForDateProperty(MediaItem.lastPlayedDate, lastPlayedDateVal);
		}
	}

	public void setLastPlayedPosition(double lastPlayedPositionVal) {
		setValueForDoubleProperty(lastPlayedPosition, lastPlayedPositionVal);
	}

	public double getLastPlayedPosition() {
		return getValueForDoubleProperty(lastPlayedPosition);
	}

	public int getContainerBitrate() {
		return getValueForIntProperty(MediaItem.containerBitrate);
	}

	public int getOrientation() {
		return getValueForIntProperty(orientation);
	}

	public void setOrientation(int o) {
		setValueForIntProperty(orientation, o);
	}

	public Date getLastPlayedDate() {
		return getValueForDateProperty(MediaItem.lastPlayedDate);
	}

	public Date getLibraryAutoInsertionDate() {
		// Flag 8 splits the single insertion date: exactly one of these two getters returns it and
		// the other returns null.
		return isAutoUploaded() ? getLibraryInsertionDate() : null;
	}

	public Date getLibraryManualInsertionDate() {
		return isAutoUploaded() ? null : getLibraryInsertionDate();
	}

	public boolean isAutoUploaded() {
		return (getFlags() & 8) != 0;
	}

	public boolean hasCurationFlag() {
		return (getFlags() & 0x1000) != 0;
	}

	public String getCurationVersion() {
		return getValueForStringProperty(curationVersion);
	}

	private void setCurationVersion(String version) {
		setValueForStringProperty(curationVersion, version);
	}

	public Date getEffectiveDate() {
		// Falls back to the library insertion date when no release date is stored.
		Date date = getReleaseDate();
		if (date == null) {
			date = getLibraryInsertionDate();
		}
		return date;
	}

	@Override
	public String getLocationCity() {
		return getValueForStringProperty(MediaEntity.PROPERTY_LOCATION_CITY);
	}

	public void setLocationCity(String locationCity) {
		setValueForStringProperty(MediaEntity.PROPERTY_LOCATION_CITY, locationCity);
	}

	@Override
	public String getLocationCountry() {
		return getValueForStringProperty(MediaEntity.PROPERTY_LOCATION_COUNTRY);
	}

	public void setLocationCountry(String locationCountry) {
		setValueForStringProperty(MediaEntity.PROPERTY_LOCATION_COUNTRY, locationCountry);
	}

	@Override
	public String getLocationName() {
		return getValueForStringProperty(MediaEntity.PROPERTY_LOCATION_NAME);
	}

	@Override
	public String getLocationRegion() {
		return getValueForStringProperty(MediaEntity.PROPERTY_LOCATION_REGION);
	}

	public void setLocationRegion(String region) {
		setValueForStringProperty(MediaEntity.PROPERTY_LOCATION_REGION, region);
	}

	public double getLatitude() {
		return getValueForDoubleProperty(latitude);
	}

	public void setLatitude(double latitude) {
		setValueForDoubleProperty(MediaItem.latitude, latitude);
	}

	public double getLongitude() {
		return getValueForDoubleProperty(longitude);
	}

	public void setLongitude(double longitude) {
		setValueForDoubleProperty(MediaItem.longitude, longitude);
	}

	public void copyLocationFrom(MediaItem item, boolean bKeepGeoLocation) {
		// Mirrors applyLocation, but copies from another item; bKeepGeoLocation decides whether
		// coordinates are copied as well.
		setLocationName(item.getLocationName());
		setLocationCity(item.getLocationCity());
		setLocationRegion(item.getLocationRegion());
		setLocationCountry(item.getLocationCountry());
		if (bKeepGeoLocation) {
			setLatitude(item.getLatitude());
			setLongitude(item.getLongitude());
		}
	}

	@Override
	public Object getValueForProperty(MediaProperty property) {

		// Generic property reads for title and modification date are sent through the overrides so
		// they see "" and the derived date rather than the raw stored values.
		if (MediaEntity.PROPERTY_TITLE.equals(property)) {
			return getTitle();
		}
		if (MediaEntity.PROPERTY_LAST_MODIFICATION_DATE.equals(property)) {
			return getLastModificationDate();
		}
		return super.getValueForProperty(property);
	}

	@Override
	public String getTitle() {
		String title = super.getTitle();
		// Never returns null, which getAugmentedTitle and toProxy rely on.
		if (title == null) {
			return "";
		}
		return title;
	}

	public void setDateTaken(Date dateTaken) {
		// Same rule as setLastPlayedDate: written only when doNotMoveBackDate returns non-null.
		if (doNotMoveBackDate(dateTaken, MediaItem.dateTaken) != null) {
			setValueForDateProperty(MediaItem.dateTaken, dateTaken);
		}
	}

	private void setVivacity(float vivacity) {
		setValueForFloatProperty(MediaItem.vivacity, vivacity);
	}

	public float getVivacity() {
		// The curation getters throw for non-photos and return 0 while the curation flag is clear.
		if (!isPhoto()) {
			throw new IllegalArgumentException();
		}
		if (hasCurationFlag()) {
			return getValueForFloatProperty(MediaItem.vivacity);
		}
		return 0;
	}

	private void setFaces(float faces) {
		setValueForFloatProperty(MediaItem.faces, faces);
	}

	public float getFaces() {
		if (!isPhoto()) {
			throw new IllegalArgumentException();
		}
		if (hasCurationFlag()) {
			return getValueForFloatProperty(MediaItem.faces);
		}
		return 0;
	}

	private void setSharpness(float sharpness) {
		setValueForFloatProperty(MediaItem.sharpness, sharpness);
	}

	public float getSharpness() {
		if (!isPhoto()) {
			throw new IllegalArgumentException();
		}

		// Without the curation flag and with no stored value, a value in [-0.1, 0.1) is drawn,
		// stored and returned, so later calls give the same number; for example nextFloat 0.5
		// gives 0.0.
		if (!hasCurationFlag()) {
			if (!hasValueForProperty(sharpness)) {
				float sharpnessVal = (random.nextFloat() * 0.2f) + -0.1f;
				setValueForFloatProperty(sharpness, sharpnessVal);
				return sharpnessVal;
			}
		}

		// With the curation flag, or once any value is stored, the stored sharpness is returned.
		return getValueForFloatProperty(MediaItem.sharpness);
	}

	public void applyCurationInfo(CurationMetrics curationMetrics) {
		if (!isPhoto()) {
			throw new IllegalArgumentException();
		}
		// Flags are set first; 0x20000 is added only for candidates, while 0x1000 is added always,
		// which makes the curation getters use the values stored below.
		int flags = getFlags();
		if (curationMetrics.isCandidate()) {
			flags = 0x20000 | flags;
		}
		flags = 0x1000 | flags;
		setFlags(flags);
		setSharpness(curationMetrics.getSharpness());
		setVivacity(curationMetrics.getVivacity());
		setFaces(curationMetrics.getFaces());
		// A failed save is logged inside saveSignature and does not stop the curation version from
		// being stored.
		saveSignature(curationMetrics.getSignature());
		setCurationVersion(curationMetrics.getVersion());
	}

	private void saveSignature(Signature signature) {
		try {
			SignatureCache.getInstance().save(this, signature);
		}
		catch (Exception e) {
			Logger.error("RP-PhotoCuration", "There was a problem with saving the signature", e);
		}
	}

	public void setAudioProfile(int audioProfile) {
		setValueForIntProperty(MediaItem.audioProfile, audioProfile);
	}

	public boolean hasGeoLocation() {
		return hasValueForProperty(latitude) && hasValueForProperty(longitude);
	}

	public MediaItem withDeviceId(String deviceID) {
		String thisID = getDeviceID();
		// Also returns null when either device ID is null.
		return thisID != null && thisID.equals(deviceID) ? this : null;
	}

	public boolean isLocalOnly() {
		// Mask 0x8403 marks the local device types; the item is local-only when it has one of
		// those bits and no others, for example 0x8001 is true but 0x8081 is false.
		boolean local = (getDeviceTypeMask() & 0x8403) != 0;
		boolean remote = (getDeviceTypeMask() & ~0x8403) != 0;
		return local && !remote;
	}

	public boolean hasLocalDeviceType() {
		return (getDeviceTypeMask() & 0x8403) != 0;
	}

	public MediaItem getLocalDeviceItem() {
		Device device = getDevice();
		// Null when the item has no device.
		return device != null && (device.getType() & 0x8403) != 0 ? this : null;
	}

	public MediaItem findItemOnDevice(int deviceMask) {
		MediaItem deviceItem = null;
		// For a virtual item the first member whose device type shares a bit with the mask is
		// chosen, in getItems order.
		if (this instanceof VirtualMediaItem) {
			for (MediaItem item : ((VirtualMediaItem) this).getItems()) {
				if ((item.getDevice().getType() & deviceMask) != 0) {
					deviceItem = item;
					break;
				}
			}
		}
		// If we are a real item, then masks must match
		else if ((deviceMask & getDevice().getType()) != 0) {
			deviceItem = this;
		}
		Logger.debug("RP-ChromeCast", "Resolved: " + (deviceItem != null ? deviceItem.getTitle() : null));
		return deviceItem;
	}

	public void requestAssetUrl(int mask, final int targetWidth, final int targetHeight, final ResultCallback2 callback) {
		final URL url = getAssetUrl();

		// Asset URL requests are only for photos with a stored URL; anything else is rejected at
		// once through the callback rather than by throwing.
		if (url == null || !isPhoto()) {
			callback.onResult(this, null, new IllegalArgumentException());
			return;
		}

		// For a virtual item this can be one of its members, and that member, not this item, is
		// what the callback receives.
		final MediaItem requestItem = findItemOnDevice(mask);

		if (requestItem == null) {
			callback.onResult(this, null, new IllegalArgumentException("No media item on the device filtered by " + mask));
			return;
		}

		Device requestDevice = requestItem.getDevice();

		// A device that supports refresh is swapped for the device of type 8 when that device
		// accepts the URL; the swap affects only the later loadMediaProperties calls.
		if (requestDevice.supportsRefresh() && requestDevice.getType() != 8) {
			Device dvcRefresh = DeviceManager.getInstance().findDeviceByType(8);
			if (dvcRefresh.acceptsUrl(url)) {
				requestDevice = dvcRefresh;
			}
		}
		final Device device = requestDevice;

		// Items on a local device type are answered at once with this item's stored URL, with no
		// device call.
		if ((requestItem.getDeviceTypeMask() & 0x8403) != 0) {
			AssetResult result = new AssetResult();
			result.setUrl(url);
			callback.onResult(requestItem, result, null);
		}
		else if ((requestItem.getDeviceTypeMask() & 0x80) != 0) {
			// Passes -1 and no property map, and takes the asset URL from whatever map comes back;
			// a null map without an error is reported with a null error and no result.
			device.loadMediaProperties(requestItem, -1, null, false, new Device.RequestCallback() {
				@Override
				public void onResult(Device context, HashMap<MediaProperty, Object> propertyMap, boolean cancelled, Exception error) {
					if (error == null && propertyMap != null) {
						AssetResult result = new AssetResult();
						result.setUrl((URL) propertyMap.get(assetUrl));
						callback.onResult(requestItem, result, null);
					}
					else {
						callback.onResult(requestItem, null, error);
					}
				}
			});
		}
		else {
			HashMap<MediaProperty, Object> propertyMap = new HashMap<MediaProperty, Object>();
			propertyMap.put(videoWidth, targetWidth);
			propertyMap.put(videoHeight, targetHeight);

			// This load mask together with the target width and height is passed to the device,
			// which may return a resized asset URL.
			int loadProps = 33795;

			device.loadMediaProperties(requestItem, loadProps, propertyMap, false, new Device.RequestCallback() {
				@Override
				public void onResult(Device context, HashMap<MediaProperty, Object> propertyMap, boolean cancelled, Exception error) {
					if (error == null) {
						AssetResult result = new AssetResult();
						URL resultUrl = propertyMap != null ? (URL) propertyMap.get(assetUrl) : null;
						// When the device returns no URL, the stored URL is used instead, so
						// success always carries a URL.
						result.setUrl(resultUrl != null ? resultUrl : url);
						callback.onResult(requestItem, result, null);
					}
					else {
						callback.onResult(requestItem, null, error);
					}
				}
			});
		}
	}

	public void requestAssetUrlFromDevice(int mask, final ResultCallback2 callback) {
		// Unlike requestAssetUrl there is no photo or URL check here, only the device lookup.
		final MediaItem requestItem = findItemOnDevice(mask);

		if (requestItem == null) {
			callback.onResult(this, null, new IllegalArgumentException("No media item on the device filtered by " + mask));
			return;
		}

		// The device comes from the resolved item, but this item itself is what is passed to
		// loadMediaProgress.
		requestItem.getDevice().loadMediaProgress(this, -1, false, new Device.ProgressCallback() {
			@Override
			public void onProgress(Device context, HashMap<MediaProperty, Object> propertyMap, boolean cancelled, int progress, Exception error) {
				// A new result is built for each progress report, and its URL is null whenever the
				// report carries no property map.
				AssetResult result = new AssetResult();
				result.setErrorCode(progress);
				result.setUrl(propertyMap != null ? (URL) propertyMap.get(assetUrl) : null);
				callback.onResult(MediaItem.this, result, error);
			}
		});
	}

	/**
	 * Receives the item the result applies to, a result or null, and an error or null.
	 */
	public static interface ResultCallback2 {
		void onResult(MediaItem item, AssetResult result, Exception error);
	}

	/**
	 * Carries the URL that the asset requests resolve.
	 */
	public static class AssetResult {
		public void setErrorCode(int errorCode) {}
		private URL url = null;

		public URL getUrl() {
			return url;
		}

		public void setUrl(URL url) {
			this.url = url;
		}
	}

	public MediaItemProxy toProxy() {
		String id = getGlobalPersistentID();
		try {
			URL url = new URL(id);
			if (url.getScheme().equals("ext")) {
				// For IDs in the ext scheme only the path minus its leading character is sent; an
				// ID in any other scheme, or one that fails to parse, is sent whole.
				id = url.getPath().substring(1); // strip leading '/'
			}
		}
		catch (Exception e) {
			Logger.info("RP-Application", "Error resolving item identifier: " + id);
			//fall through
		}

		int mt = getMediaType();
		MediaType mediaType = MediaType.VIDEO;
		// Only a media type of exactly 65536 maps to PHOTO; every other value, including audio, is
		// sent as VIDEO.
		if (mt == 65536) {
			mediaType = MediaType.PHOTO;
		}
		// Seconds are turned back into whole milliseconds for videos, for example 12.3456 becomes
		// 12345; photos send 0.
		long duration = mediaType == MediaType.VIDEO ? (long) (getPlaybackDuration() * 1000) : 0;
		Uri assetUri = getAssetUri();
		URL url = getArtworkURL();
		Uri artworkUri = null;
		if (url != null) {
			// Artwork URLs get the same scheme resolution as getAssetUri applies to asset URLs.
			if ("vzw".equals(url.getScheme())) {
				url = CloudDevice.resolveUrl(url);
			}
			else if ("gendev".equals(url.getScheme())) {
				url = PrimaryLocalDevice.resolveUrl(url);
			}

			artworkUri = Uri.parse(UrlHelper.toUriString(url.toString()));
		}

		CurationInfoProxy curationInfo = null;
		// Curation info is sent only for photos with flag 0x1000, the same flag that getSignature
		// and the score getters check, and only when a signature is available.
		if (mediaType == MediaType.PHOTO && (getFlags() & 0x1000) != 0 && getSignature() != null) {
			SignatureProxy signature = getSignature().toProxy();
			float vivacity = getVivacity();
			float sharpness = getSharpness();
			float faces = getFaces();
			String version = getCurationVersion();
			// No video segment scores are sent, and the last argument is always false here.
			curationInfo = new CurationInfoProxy(signature, vivacity, new VideoSegmentScoreProxy[] {}, sharpness, faces, version, false);
		}

		// The null argument fills the slot after the release date; extraData from createFromProxy
		// is returned unchanged.
		MediaItemProxy item = new MediaItemProxy(id, getTitle(), assetUri, artworkUri, getReleaseDate(), null, new MediaTypeProxy(mediaType), curationInfo, duration, getVideoWidth(),
				getVideoHeight(), extraData);
		return item;
	}

	/**
	 * Opaque data carried between createFromProxy and toProxy and not read anywhere else in this
	 * class.
	 */
	private Serializable extraData;

	protected boolean isPending() {
		return pending;
	}

	protected void setPending(boolean aPending) {
		pending = aPending;
	}

}

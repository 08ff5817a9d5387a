package app.mediametadata;

import mediametadata.ItemLookup;

/**
 * The item metadata helpers under the name most callers use; the helpers live in ItemLookup.
 */
public class MediaMetadataUtils extends ItemLookup {
}

package puzzle

import com.gallavio.client.storage.StorageRecord
import app.mediametadata.MediaMetadataUtils
import ri.o_2

/**
 * Maps a storage record to its item path.
 */
internal object ItemPathMapper : o_2<StorageRecord, String> {
    override fun apply(t: StorageRecord): String {
        return MediaMetadataUtils.getItemLocalPath(t)
    }

}

/*
 * Turns a storage record into its local item path through MediaMetadataUtils, so it can serve as
 * an Rx map step.
 */
package puzzle

import com.gallavio.client.storage.StorageRecord
import app.mediametadata.MediaMetadataUtils
import io.reactivex.functions.Function

internal object ItemPathMapper : Function<StorageRecord, String> {
    override fun apply(t: StorageRecord): String {
        return MediaMetadataUtils.getItemLocalPath(t)
    }

}

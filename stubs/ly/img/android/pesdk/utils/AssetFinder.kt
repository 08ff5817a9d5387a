// Stand-in for the SDK's AssetFinder (outside code): finds an asset of the session's AssetConfig by
// id. A font that is not in the config is drawn in the default font.
package ly.img.android.pesdk.utils

import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig

object AssetFinder {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T : AbstractAsset> findAsset(config: AssetConfig, type: KClass<T>, id: String): T =
        config.findAsset(type.java, id)
            ?: if (type == FontAsset::class) FontAsset.DEFAULT as T else throw NoSuchElementException("no asset $id")

    @JvmStatic
    fun <T : AbstractAsset> find(config: AssetConfig, type: KClass<T>, id: String): T = findAsset(config, type, id)
}

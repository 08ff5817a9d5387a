/*
 * Gson model of a sticker with an id, a cover URL and a list of image assets, each holding one
 * URL.
 */
package com.gallavio.photoeditorpackage.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Data model class for custom stickers.
 */
class CustomSticker(
    @SerializedName("id") val id: String,
    @SerializedName("coverURL") val cover: String,
    @SerializedName("assets") val assets: List<Asset>
): Serializable {

    class Asset(@SerializedName("url") val url: String): Serializable
}

/*
 * Gson mapping for one category entry, with a static conversion to the StickerCategory model. Gson
 * fills the fields by their JSON keys.
 */
package com.altarel.IMP.stickers.network;

import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

final class StickerCategoryJson
{
    @SerializedName("id")           public int     id;
    @SerializedName("name")         public String  name;
    @SerializedName("modDate")      public long    modDate;
    /**
     * The JSON key validStickerIds maps to stickerIds.
     */
    @SerializedName("validStickerIds") public ArrayList<Integer> stickerIds;

    public StickerCategoryJson(int id, String name, long modDate,
                               ArrayList<Integer> stickerIds) {
        this.id = id;
        this.name = name;
        this.modDate = modDate;

        // Copies the given list; a null list throws NullPointerException.
        this.stickerIds = new ArrayList<>(stickerIds);
    }

    /**
     * Passes the fields unchanged, in the order id, name, modDate, stickerIds.
     */
    public static StickerCategory toStickerCategory(StickerCategoryJson json) {
        return new StickerCategory(json.id, json.name, json.modDate, json.stickerIds);
    }

}

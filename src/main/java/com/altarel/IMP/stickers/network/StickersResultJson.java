/*
 * Gson mapping of the categories response: the category list plus the expiry value that
 * fetchCategories returns.
 */
package com.altarel.IMP.stickers.network;

import java.util.List;

import com.google.gson.annotations.SerializedName;

class StickersResultJson {

    @SerializedName("categories")    public List<StickerCategoryJson> categories;
    @SerializedName("expiryDate")    public long                     expiryDate;
}

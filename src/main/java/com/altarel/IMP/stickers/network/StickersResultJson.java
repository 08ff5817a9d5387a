package com.altarel.IMP.stickers.network;

import java.util.List;

import json.JsonKey;

class StickersResultJson {

    @JsonKey("categories")    public List<StickerCategoryJson> categories;
    /**
     * Gson leaves this at 0 when the key is absent, and fetchCategories returns it as is.
     */
    @JsonKey("expiryDate")    public long                     expiryDate;
}

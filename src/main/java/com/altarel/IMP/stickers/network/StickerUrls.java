/*
 * URL helpers: the base URL is read once from AppSettings when the class loads.
 */
package com.altarel.IMP.stickers.network;

import settings.AppSettings;

public final class StickerUrls
{
    private static String baseUrl = AppSettings.getInstance().getStickerBaseUrl();

    public static String getBaseUrl()
    {
        return baseUrl;
    }

    public static String buildUrl(int catId, int stickerId)
    {
        return "rts://" + catId + "/" + stickerId;
    }

    public static String getAllUrl()
    {
        return getBaseUrl() + "/all";
    }
}

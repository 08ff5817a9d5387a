package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;
import com.gallavio.client.controller.Controller;

import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import settings.AppSettings;

/**
 * The user's cloud library. Its items carry "vzw" URLs, resolved against the cloud's address. It
 * connects once it is enabled with autoconnect on.
 */
public class CloudDevice extends Device {

    public CloudDevice(Context context) {
        super(context, DEV_CLOUD, "vzw", "Cloud", DEV_UNREACHABLE);
    }

    /** vzw://host/path -> the cloud URL + path */
    public static URL resolveUrl(URL url) {
        return new URL(AppSettings.getInstance().getCloudUrl() + url.getPath());
    }

    /** Its items are fetched with the app's session with the cloud: the shared SAPI client's cookies. */
    @Override
    public Map<String, String> getHeaders(URL url) {
        Map<String, String> headers = super.getHeaders(url);
        HttpUrl httpUrl = HttpUrl.parse(url.toString());
        if (httpUrl != null) {
            StringBuilder cookies = new StringBuilder();
            for (Cookie cookie : Controller.getInstance().getConfiguration().getSessionStore().getSession().loadForRequest(httpUrl)) {
                cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.name()).append('=').append(cookie.value());
            }
            if (cookies.length() > 0) {
                headers.put("Cookie", cookies.toString());
            }
        }
        return headers;
    }

    @Override
    protected void onPropertyChanged(Object value, String tag) {
        PrimaryLocalDevice.connectWhileEnabled(this, tag);
    }

    @Override
    public boolean supportsEntity(MediaEntity entity) {
        return entity instanceof MediaItem;
    }

    @Override
    protected boolean supportsImage(MediaItem item) {
        return true;
    }

    @Override
    protected boolean supportsVideo(MediaItem item) {
        return true;
    }

    @Override
    protected boolean supportsAudio(MediaItem item) {
        return true;
    }
}

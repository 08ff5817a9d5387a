package com.altarel.IMP.device;

import android.content.Context;

import java.io.File;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * The stickers the photo editors put on photos (the cloud stickers, kept in the app's cache under
 * stickers/); they are stored on no other device. Connected while enabled.
 */
public class StickerDevice extends Device {

    public StickerDevice(Context context) {
        super(context, DEV_STICKERS_TRANSIENT_SANDBOX, "sandbox_rts", "Stickers", DEV_UNREACHABLE);
    }

    @Override
    protected void onPropertyChanged(Object value, String tag) {
        if (DEV_PROP_ENABLED.equals(tag)) {
            setState(value == Boolean.TRUE ? DEV_CONNECTED : DEV_DISCONNECTED);
        }
    }

    @Override
    public boolean supportsEntity(MediaEntity entity) {
        return false;
    }

    @Override
    protected boolean supportsImage(MediaItem item) {
        return false;
    }

    @Override
    protected boolean supportsVideo(MediaItem item) {
        return false;
    }

    @Override
    protected boolean supportsAudio(MediaItem item) {
        return false;
    }

    @Override
    public File getCacheDir(boolean create) {
        File dir = new File(getContext().getCacheDir(), "stickers");
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }
}

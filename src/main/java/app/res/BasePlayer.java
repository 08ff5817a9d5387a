package app.res;

import com.gallavio.zefiro.R;

// Colour ids of the players' artwork (the download dialog's artwork background), by name.
public final class BasePlayer {
    public static final int artworkBackground = R.color.rtcf6_artwork_background;
}

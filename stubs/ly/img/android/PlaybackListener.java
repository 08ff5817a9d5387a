// Stand-in for the IMG.LY SDK's PlaybackListener holder (outside code): the image the editor shows
// for a source it can't read.
package ly.img.android;

import com.gallavio.zefiro.R;

public final class PlaybackListener {
    private PlaybackListener() {
    }

    public static final int defaultImage = R.drawable.imgly_broken_image;
}

// Stand-in for the IMG.LY SDK's ExifMode (outside code): how the export treats the source's exif data.
package ly.img.android.pesdk.backend.exif.modes;

import android.os.Parcelable;

public abstract class ExifMode implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}

// Stand-in for the IMG.LY SDK's FrameImageGroup (outside code): the images of one side of a patch
// frame: a middle part, with an optional start and end.
package ly.img.android.pesdk.backend.frame;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class FrameImageGroup implements Parcelable {
    private final ImageSource startSource;
    private final ImageSource midSource;
    private final ImageSource endSource;
    private final FrameTileMode midTileMode;

    public FrameImageGroup(ImageSource startSource, ImageSource midSource, FrameTileMode midTileMode, ImageSource endSource) {
        this.startSource = startSource;
        this.midSource = midSource;
        this.midTileMode = midTileMode;
        this.endSource = endSource;
    }

    public FrameImageGroup(ImageSource midSource, FrameTileMode midTileMode) {
        this(null, midSource, midTileMode, null);
    }

    public ImageSource getStartSource() {
        return startSource;
    }

    public ImageSource getMidSource() {
        return midSource;
    }

    public ImageSource getEndSource() {
        return endSource;
    }

    public FrameTileMode getMidTileMode() {
        return midTileMode;
    }

    protected FrameImageGroup(Parcel in) {
        startSource = in.readParcelable(ImageSource.class.getClassLoader());
        midSource = in.readParcelable(ImageSource.class.getClassLoader());
        endSource = in.readParcelable(ImageSource.class.getClassLoader());
        midTileMode = FrameTileMode.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(startSource, flags);
        dest.writeParcelable(midSource, flags);
        dest.writeParcelable(endSource, flags);
        dest.writeInt(midTileMode.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FrameImageGroup)) return false;
        FrameImageGroup that = (FrameImageGroup) o;
        return java.util.Objects.equals(startSource, that.startSource)
                && java.util.Objects.equals(midSource, that.midSource)
                && java.util.Objects.equals(endSource, that.endSource)
                && midTileMode == that.midTileMode;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(startSource, midSource, endSource, midTileMode);
    }

    public static final Creator<FrameImageGroup> CREATOR = new Creator<FrameImageGroup>() {
        @Override
        public FrameImageGroup createFromParcel(Parcel in) {
            return new FrameImageGroup(in);
        }

        @Override
        public FrameImageGroup[] newArray(int size) {
            return new FrameImageGroup[size];
        }
    };
}

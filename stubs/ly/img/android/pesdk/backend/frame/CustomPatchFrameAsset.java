// Stand-in for the IMG.LY SDK's CustomPatchFrameAsset (outside code): a frame made of four image
// groups, one per side.
package ly.img.android.pesdk.backend.frame;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomPatchFrameAsset implements Parcelable {
    private final FrameLayoutMode layoutMode;
    private final FrameImageGroup top;
    private final FrameImageGroup left;
    private final FrameImageGroup right;
    private final FrameImageGroup bottom;

    public CustomPatchFrameAsset(FrameLayoutMode layoutMode, FrameImageGroup top, FrameImageGroup left,
                                 FrameImageGroup right, FrameImageGroup bottom) {
        this.layoutMode = layoutMode;
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    public FrameLayoutMode getLayoutMode() {
        return layoutMode;
    }

    public FrameImageGroup getTop() {
        return top;
    }

    public FrameImageGroup getLeft() {
        return left;
    }

    public FrameImageGroup getRight() {
        return right;
    }

    public FrameImageGroup getBottom() {
        return bottom;
    }

    protected CustomPatchFrameAsset(Parcel in) {
        layoutMode = FrameLayoutMode.values()[in.readInt()];
        top = in.readParcelable(FrameImageGroup.class.getClassLoader());
        left = in.readParcelable(FrameImageGroup.class.getClassLoader());
        right = in.readParcelable(FrameImageGroup.class.getClassLoader());
        bottom = in.readParcelable(FrameImageGroup.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(layoutMode.ordinal());
        dest.writeParcelable(top, flags);
        dest.writeParcelable(left, flags);
        dest.writeParcelable(right, flags);
        dest.writeParcelable(bottom, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomPatchFrameAsset)) return false;
        CustomPatchFrameAsset that = (CustomPatchFrameAsset) o;
        return layoutMode == that.layoutMode && java.util.Objects.equals(top, that.top)
                && java.util.Objects.equals(left, that.left) && java.util.Objects.equals(right, that.right)
                && java.util.Objects.equals(bottom, that.bottom);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(layoutMode, top, left, right, bottom);
    }

    public static final Creator<CustomPatchFrameAsset> CREATOR = new Creator<CustomPatchFrameAsset>() {
        @Override
        public CustomPatchFrameAsset createFromParcel(Parcel in) {
            return new CustomPatchFrameAsset(in);
        }

        @Override
        public CustomPatchFrameAsset[] newArray(int size) {
            return new CustomPatchFrameAsset[size];
        }
    };
}

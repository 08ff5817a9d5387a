// Stand-in for the IMG.LY SDK's AbstractItem (outside code): an entry of an editor list with a
// title (text or string resource) and a thumbnail image.
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import ly.img.android.BitmapUtils;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.adapter.AdapterBase;

public abstract class AbstractItem implements Parcelable {
    private String title;
    private int titleRes;
    private ImageSource thumbnailSource;

    public AbstractItem() {
    }

    public AbstractItem(String title) {
        this.title = title;
    }

    public AbstractItem(int titleRes) {
        this.titleRes = titleRes;
    }

    public AbstractItem(String title, ImageSource thumbnailSource) {
        this.title = title;
        this.thumbnailSource = thumbnailSource;
    }

    public AbstractItem(int titleRes, ImageSource thumbnailSource) {
        this.titleRes = titleRes;
        this.thumbnailSource = thumbnailSource;
    }

    protected AbstractItem(Parcel in) {
        title = in.readString();
        titleRes = in.readInt();
        thumbnailSource = in.readParcelable(ImageSource.class.getClassLoader());
    }

    /**
     * @return the title, read from the string resource when it was given as one
     */
    public String getTitle() {
        if (title == null && titleRes != 0) {
            title = BitmapUtils.getAppResources().getString(titleRes);
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ImageSource getThumbnailSource() {
        return thumbnailSource;
    }

    /**
     * @return the thumbnail scaled to fit a square of size pixels, or null without one
     */
    public Bitmap createThumbnail(int size) {
        Bitmap bitmap = thumbnailSource != null ? thumbnailSource.getBitmap() : null;
        if (bitmap == null || size <= 0) {
            return bitmap;
        }
        float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * @return the view holder that shows this item, or null for none
     */
    public Class<? extends AdapterBase.ViewHolder<?, ?>> getViewHolderClass() {
        return null;
    }

    public void bindView(View item) {
        item.setContentDescription(getTitle());
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isToggleable() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(titleRes);
        dest.writeParcelable(thumbnailSource, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractItem that = (AbstractItem) o;
        return titleRes == that.titleRes && java.util.Objects.equals(title, that.title)
                && java.util.Objects.equals(thumbnailSource, that.thumbnailSource);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(title, titleRes, thumbnailSource);
    }
}

// Stand-in for the IMG.LY SDK's ExifMode (outside code): how the export treats the source's exif data.
package ly.img.android.pesdk.backend.exif.modes;

import android.net.Uri;
import android.os.Parcelable;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import ly.img.android.BitmapUtils;
import ly.img.android.pesdk.backend.exif.Exify;

public abstract class ExifMode implements Parcelable {

    /** Tags the export sets on the output, over what the mode takes from the source. */
    private final Map<Exify.TAG, Object> tags = new LinkedHashMap<>();

    public void setTag(Exify.TAG tag, Object value) {
        tags.put(tag, value);
    }

    /**
     * Writes the exif data of the exported picture at outputPath: what this mode takes from the
     * source, then the set tags.
     */
    public void save(Uri source, String outputPath) {
        try {
            ExifInterface output = new ExifInterface(outputPath);
            if (source != null) {
                try (InputStream in = BitmapUtils.getAppContext().getContentResolver().openInputStream(source)) {
                    if (in != null) {
                        output = takeFromSource(outputPath, new ExifInterface(in), output);
                    }
                }
            }
            for (Map.Entry<Exify.TAG, Object> tag : tags.entrySet()) {
                output.setAttribute(tag.getKey().getTagName(), String.valueOf(tag.getValue()));
            }
            output.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the output's exif data with what this mode takes from the source's
     */
    protected ExifInterface takeFromSource(String outputPath, ExifInterface source, ExifInterface output)
            throws IOException {
        return output;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

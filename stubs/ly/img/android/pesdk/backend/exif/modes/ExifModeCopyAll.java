// Stand-in for the IMG.LY SDK's ExifModeCopyAll (outside code): the export keeps all exif data of the source.
package ly.img.android.pesdk.backend.exif.modes;

import android.os.Parcel;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

import exif.ExifCopier;

public class ExifModeCopyAll extends ExifMode {

    public ExifModeCopyAll() {
    }

    @Override
    protected ExifInterface takeFromSource(String outputPath, ExifInterface source, ExifInterface output)
            throws IOException {
        return ExifCopier.copy(outputPath, source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ExifModeCopyAll> CREATOR = new Creator<ExifModeCopyAll>() {
        @Override
        public ExifModeCopyAll createFromParcel(Parcel source) {
            return new ExifModeCopyAll();
        }

        @Override
        public ExifModeCopyAll[] newArray(int size) {
            return new ExifModeCopyAll[size];
        }
    };
}

// Stand-in for the IMG.LY SDK's ImageSourceView (outside code, a widget of its editor UI): an image
// view that shows an ImageSource.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class ImageSourceView extends ImageView {

    public ImageSourceView(Context context) {
        super(context);
    }

    public ImageSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSource(ImageSource imageSource) {
        setImageBitmap(imageSource.getBitmap());
    }
}

// Stand-in for the IMG.LY SDK's Texture (outside code): a texture loaded from a bitmap.
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;

public class Texture extends GlTexture {

    public void load(Bitmap bitmap) {
        content = bitmap;
    }

    /** The same under the name the transformed-texture layer calls. */
    public void activateBitmap(Bitmap bitmap) {
        load(bitmap);
    }

    public void setParameters(int filter, int wrap) {
        setFilterParams(filter, wrap);
    }
}

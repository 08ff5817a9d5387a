// Stand-in for the IMG.LY SDK's GL program that draws a frame texture with an opacity (outside code,
// OpenGL renderer; the package is the one the first commit names). It keeps its inputs and draws nothing.
package programs;

import ly.img.android.opengl.textures.GlTexture;

public class GlProgramFrameOpacity {
    private int textureType;
    private GlTexture image;
    private float opacity = 1F;

    public void setTextureType(int textureType) {
        this.textureType = textureType;
    }

    public void setUniformImage(GlTexture image) {
        this.image = image;
    }

    public void setUniformOpacity(float opacity) {
        this.opacity = opacity;
    }
}

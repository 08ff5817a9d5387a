// Stand-in for the GL program that draws the text layer's texture (outside code, OpenGL). OpenGL
// is not rebuilt: the program keeps its uniforms and draws nothing.
package programs;

import android.graphics.ColorMatrix;

import ly.img.android.opengl.textures.GlTexture;

public class GlProgramStickerDraw {
    private boolean useExternalTexture;
    private GlTexture image;
    private final ColorMatrix colorMatrix = new ColorMatrix();
    private float[] backgroundColor;
    private float aspectRatio;
    private final float[] range = new float[4];

    public void setUseExternalTexture(boolean useExternalTexture) {
        this.useExternalTexture = useExternalTexture;
    }

    public void setUniformImage(GlTexture image) {
        this.image = image;
    }

    public void setUniformColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix.set(colorMatrix);
    }

    public void setUniformBackgroundColor(float[] backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setUniformAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setUniformRange(float centerX, float centerY, float scaleX, float scaleY) {
        range[0] = centerX;
        range[1] = centerY;
        range[2] = scaleX;
        range[3] = scaleY;
    }
}

// Stand-ins for the IMG.LY SDK's focus blur GL programs (outside code, OpenGL): radial, linear,
// mirrored and gaussian blur of a GlVirtualMipMapTexture. OpenGL is not rebuilt: each program keeps
// the uniforms it is given and draws nothing.
package ly.img.android.pesdk.backend.opengl.programs

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVirtualMipMapTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** The uniforms every focus blur program has. */
abstract class GlProgramFocusBlur {
    private var textureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE
    private var textureCount = 1
    private val region = MultiRect.obtainPermanent()
    private var textureWidth = 0
    private var textureHeight = 0
    private var blurRadius = 0f
    private var texture: GlTexture? = null
    private val sampleBounds = FloatArray(4)
    private val offset = FloatArray(2)

    fun useTextureType(textureType: GlVirtualMipMapTexture.VirtualTextureType, textureCount: Int) {
        this.textureType = textureType
        this.textureCount = textureCount
    }

    /** Makes the program current: no GL here. */
    fun prepare() {
    }

    /** The requested region, relative to the image rect, in a texture of width x height. */
    fun setRegion(regionRect: MultiRect, imageRect: MultiRect, width: Int, height: Int) {
        region.set(regionRect)
        textureWidth = width
        textureHeight = height
    }

    fun setTextureSize(width: Int, height: Int) {
        textureWidth = width
        textureHeight = height
    }

    fun setBlurRadius(blurRadius: Float) {
        this.blurRadius = blurRadius
    }

    fun setTexture(texture: GlTexture) {
        this.texture = texture
    }

    fun setSampleBounds(left: Float, top: Float, right: Float, bottom: Float) {
        sampleBounds[0] = left
        sampleBounds[1] = top
        sampleBounds[2] = right
        sampleBounds[3] = bottom
    }

    fun setOffset(x: Float, y: Float) {
        offset[0] = x
        offset[1] = y
    }

    /** Draws into the frame buffer being recorded: nothing is drawn here. */
    fun draw() {
    }
}

class GlProgramRadialBlur : GlProgramFocusBlur() {
    private var radius = 0f
    private var gradientSize = 0f
    private val center = FloatArray(2)

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    fun setGradientSize(gradientSize: Float) {
        this.gradientSize = gradientSize
    }

    fun setCenter(x: Float, y: Float) {
        center[0] = x
        center[1] = y
    }
}

class GlProgramLinearBlur : GlProgramFocusBlur() {
    private val start = FloatArray(2)
    private val end = FloatArray(2)

    fun setStartPoint(x: Float, y: Float) {
        start[0] = x
        start[1] = y
    }

    fun setEndPoint(x: Float, y: Float) {
        end[0] = x
        end[1] = y
    }
}

class GlProgramMirroredBlur : GlProgramFocusBlur() {
    private var radius = 0f
    private var gradientSize = 0f
    private val start = FloatArray(2)
    private val end = FloatArray(2)

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    fun setGradientSize(gradientSize: Float) {
        this.gradientSize = gradientSize
    }

    fun setStartPoint(x: Float, y: Float) {
        start[0] = x
        start[1] = y
    }

    fun setEndPoint(x: Float, y: Float) {
        end[0] = x
        end[1] = y
    }
}

class GlProgramGaussianBlur : GlProgramFocusBlur()

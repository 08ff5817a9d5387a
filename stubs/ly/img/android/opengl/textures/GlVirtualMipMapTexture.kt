// Stand-in for the IMG.LY SDK's GlVirtualMipMapTexture (outside code, OpenGL): a picture kept as up
// to 8 frame-buffer layers, each half the size of the one before, with a border around each. OpenGL
// is not rebuilt: it keeps the layout its user sets (size, border, levels, layer info) and the
// layer textures; the copy into a layer draws nothing.
package ly.img.android.opengl.textures

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.chunk.ObjectPool
import shaderprograms.ShaderProgram

class GlVirtualMipMapTexture : GlTexture() {

    enum class VirtualTextureType {
        TEXTURE_CHOICE
    }

    private var width = 0
    private var height = 0
    private var scaleX = 1f
    private var scaleY = 1f
    private var borderSize = 0
    private var mipLevels = 1
    private var textureCount = 1

    /** Four ints per layer: padded width, padded height, mixing layers, border of both sides. */
    private val layerInfo = IntArray(MAX_LAYERS * 4)
    private val textures = Array(MAX_LAYERS) { GlFrameBufferTexture() }
    private val rect = GlRect()
    private val copyProgram = ShaderProgram()

    override fun getWidth() = width

    override fun getHeight() = height

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun getScaleX() = scaleX

    fun getScaleY() = scaleY

    fun setScaleX(scaleX: Float) {
        this.scaleX = scaleX
    }

    fun setScaleY(scaleY: Float) {
        this.scaleY = scaleY
    }

    fun getBorderSize() = borderSize

    fun setBorderSize(borderSize: Int) {
        this.borderSize = borderSize
    }

    fun getMipLevels() = mipLevels

    fun setMipLevels(mipLevels: Int) {
        this.mipLevels = mipLevels
    }

    fun getTextureCount() = textureCount

    fun setTextureCount(textureCount: Int) {
        this.textureCount = textureCount
    }

    fun getLayerInfo() = layerInfo

    fun getTextures() = textures

    fun getRect() = rect

    fun getCopyProgram() = copyProgram

    /** The layout of one layer while it is recorded. */
    class StepInfo {
        private var width = 0
        private var height = 0
        private var borderLeft = 0
        private var borderTop = 0
        private var borderRight = 0
        private var borderBottom = 0
        private var texelSize = 1
        private var relativeLeft = 0f
        private var relativeTop = 0f
        private var relativeRight = 0f
        private var relativeBottom = 0f
        private val sourceRect = MultiRect.obtainPermanent()
        private val transformation = Transformation.permanent()

        fun setWidth(width: Int) {
            this.width = width
        }

        fun setHeight(height: Int) {
            this.height = height
        }

        fun getBorderLeft() = borderLeft

        fun getBorderTop() = borderTop

        fun getBorderRight() = borderRight

        fun getBorderBottom() = borderBottom

        fun setBorderLeft(border: Int) {
            borderLeft = border
        }

        fun setBorderTop(border: Int) {
            borderTop = border
        }

        fun setBorderRight(border: Int) {
            borderRight = border
        }

        fun setBorderBottom(border: Int) {
            borderBottom = border
        }

        fun setTexelSize(texelSize: Int) {
            this.texelSize = texelSize
        }

        fun getRelativeLeft() = relativeLeft

        fun getRelativeTop() = relativeTop

        fun getRelativeRight() = relativeRight

        fun getRelativeBottom() = relativeBottom

        fun setRelativeLeft(value: Float) {
            relativeLeft = value
        }

        fun setRelativeTop(value: Float) {
            relativeTop = value
        }

        fun setRelativeRight(value: Float) {
            relativeRight = value
        }

        fun setRelativeBottom(value: Float) {
            relativeBottom = value
        }

        /** The source region the layer holds, border included. */
        fun getSourceRect() = sourceRect

        /** Scales the source region down to the layer: 1 / texel size. */
        fun getTransformation(): Transformation {
            transformation.setScale(1f / texelSize, 1f / texelSize)
            return transformation
        }

        fun recycle() {
            pool.release(this)
        }

        companion object {
            private val pool = ObjectPool(8) { StepInfo() }

            fun obtain(): StepInfo = pool.obtain()
        }
    }

    companion object {
        const val MAX_LAYERS = 8
    }
}

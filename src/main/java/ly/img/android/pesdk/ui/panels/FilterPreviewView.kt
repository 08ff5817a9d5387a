/*
 * Draws one filter preview on a GL surface by rendering the shared preview texture from
 * RoxLoadOperation through a shader program chosen by the filter's type: LUT, duotone, or a plain
 * pass-through for any other filter. setFilter stores the filter and raises lutPending, and onDraw
 * consumes that flag so the LUT bitmap is uploaded to the texture only after a change rather than
 * on every frame. The shape, programs and texture are created lazily through LazyGlDelegate. While
 * no preview texture exists, a draw only clears the surface to opaque black.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet
import java.util.concurrent.atomic.AtomicBoolean
import filterprograms.GlProgram3DLut
import filterprograms.GlProgramDuoTone
import shaderprograms.ShaderProgram
import ly.img.android.opengl.canvas.GlConstants
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.Texture
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.AbstractGlView

/**
 * View that renders a preview of a filter
 *
 * @param context The context of the view
 * @param attrs The view attributes
 * @param defStyleAttr The style attribute
 */
open class FilterPreviewView @JvmOverloads constructor(
        context: Context,
        /**
         * The view attributes
         */
        attrs: AttributeSet? = null,
        /**
         * The style attribute
         */
        defStyleAttr: Int = 0
) : AbstractGlView(context, attrs, defStyleAttr) {
    /**
     * Shared between setFilter and onDraw; compareAndSet in onDraw clears it atomically, so a
     * setFilter call that lands during an upload still leaves work for a later draw.
     */
    private val lutPending = AtomicBoolean(false)

    private var filter: FilterAsset? = null

    private val shape by LazyGlDelegate { GlRect(GlConstants.DEFAULT_SHAPE, true) }
    private val lutProgram by LazyGlDelegate { GlProgram3DLut() }
    private val duoToneProgram by LazyGlDelegate { GlProgramDuoTone() }
    private val shapeDrawProgram by LazyGlDelegate { ShaderProgram() }
    private val lutTexture by LazyGlDelegate {
        Texture().apply {
            setParameters(GLES20.GL_NEAREST,
                    GLES20.GL_CLAMP_TO_EDGE)
        }
    }


    override fun onDraw() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // A local copy keeps the type check, the upload and the program setup on one filter even
        // if setFilter replaces the field mid-draw.
        val filter = filter
        val rox = RoxLoadOperation.previewTexture
        if (rox != null) {
            when (filter) {
                is LutColorFilterAsset -> {
                    if (lutPending.compareAndSet(true, false)) {
                        lutTexture.load(filter.lutBitmap)
                        // If setFilter ran before the flag was cleared, this draw uploaded the
                        // older bitmap (local A, field B), so the flag is raised again and the
                        // next draw uploads B's bitmap.
                        if (this.filter !== filter) {
                            lutPending.set(true)
                        }
                    }

                    lutProgram.setTextureType(rox.getShaderType())
                    shape.enable(lutProgram)
                    lutProgram.setLutTexture(lutTexture)
                    lutProgram.setHorizontalTileCount(filter.horizontalTiles)
                    lutProgram.setVerticalTileCount(filter.verticalTiles)
                    lutProgram.setIntensity(1f)
                    lutProgram.setTextureSize(filter.textureSize)
                    lutProgram.setImage(rox)
                    shape.draw()
                    shape.disable()
                }
                is DuotoneFilterAsset -> {
                    duoToneProgram.setTextureType(rox.getShaderType())
                    shape.enable(duoToneProgram)

                    duoToneProgram.setIntensity(0f)
                    duoToneProgram.setImage(rox)
                    duoToneProgram.setLightColor(filter.lightColor)
                    duoToneProgram.setDarkColor(filter.darkColor)
                    shape.draw()
                    shape.disable()
                }

                else -> {
                    shapeDrawProgram.setTextureType(rox.getShaderType())
                    shape.enable(shapeDrawProgram)

                    shapeDrawProgram.setImage(rox!!)
                    shape.draw()
                    shape.disable()
                }
            }

            // Each continuous frame posts the request for the next one, so rendering keeps going
            // only while shouldRenderContinuously stays true.
            if (shouldRenderContinuously()) {
                post {
                    requestGlRender()
                }
            }
        }
    }


    /**
     * Sets the filter for preview rendering
     *
     * @param filter The filter to set
     */
    fun setFilter(filter: FilterAsset) {
        this.filter = filter
        lutPending.set(true)
    }

    /**
     * Matches the opaque black clear at the start of onDraw.
     */
    override fun isOpaqueSurface(): Boolean {
        return true
    }

}

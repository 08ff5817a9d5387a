/*
 * Draws the preview texture held in RoxLoadOperation onto a GlRect, then queues another render, so
 * the view keeps repainting. The rect and shader program are created lazily through
 * AbstractGlView.LazyGlDelegate.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet

import shaderprograms.ShaderProgram

import ly.img.android.opengl.canvas.GlConstants
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.AbstractGlView

open class ThumbnailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AbstractGlView(context, attrs, defStyleAttr) {

    private val shape by AbstractGlView.LazyGlDelegate { GlRect(GlConstants.DEFAULT_SHAPE, true) }
    private val shapeDrawProgram by AbstractGlView.LazyGlDelegate { ShaderProgram() }

    override fun onDraw() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // previewTexture must be non-null here, or the !! throws. Its shader type is set before
        // shape.enable receives the program.
        shapeDrawProgram.setTextureType(RoxLoadOperation.previewTexture!!.shaderType)
        shape.enable(shapeDrawProgram)
        shapeDrawProgram.setImage(RoxLoadOperation.previewTexture!!)

        shape.draw()

        shape.disable()

        // Keep redrawing while the view is attached.
        if (isAttachedToWindow) {
            post { requestGlRender() }
        }
    }

    override fun usesSharedContext() = true
}

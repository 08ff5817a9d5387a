/*
 * Draws a single 512×512 texture as an OpenGL layer, fitted and centered into the current crop
 * rectangle and clipped to it. glSetup creates the scissor, shape, texture and shader program, and
 * it has to run before the first onDrawLayer, which builds and uploads the texture bitmap lazily.
 * For each draw, the corners of the fitted rect are mapped through a pooled Transformation and
 * converted into vertex and texture coordinates. They are then drawn as a triangle strip, after
 * which the shape is unbound and the scissor is reset.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import ly.img.android.BitmapUtils
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.canvas.LayerShape
import ly.img.android.opengl.textures.Texture
import ly.img.android.pesdk.backend.layer.base.BaseLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest
import ly.img.android.pesdk.utils.TouchEvent
import shaders.ShaderProgram

class TransformedTextureLayer(stateHandler: StateHandler) : BaseLayer(stateHandler) {
    private lateinit var scissor: GlClearScissor
    private lateinit var layerShape: LayerShape
    /**
     * Corners ordered for a four-vertex triangle strip.
     */
    private val unitQuad: FloatArray =
        floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)

    /**
     * Copy of the mapped corners that becomes texture coordinates, while transformedCoords becomes
     * vertices.
     */
    private val clipQuad = FloatArray(8)

    private val transformedCoords = FloatArray(8)

    private val transformSettings: TransformSettings = stateHandler.getStateModel(TransformSettings::class.java)

    private val boundsRect = Rect()
    private val boundsRectF = RectF()

    init {
        setNeedsUpdate(false)
    }

    private var textureCreated = false
    private lateinit var layerDrawProgram: ShaderProgram
    private lateinit var texture: Texture

    /**
     * Needs the GL texture object from glSetup, so it is called only from onDrawLayer and never
     * from the constructor.
     */
    private fun createTexture() {
        val sampleSize = 512
        val rectForBitmap = MultiRect.obtainWithInts(0, 0, sampleSize, sampleSize)

        // The crop rect covers the whole bitmap, so the result keeps the 512×512 size.
        val bitmap = BitmapUtils.cropToRect(
            Bitmap.createBitmap(sampleSize, sampleSize, Bitmap.Config.ARGB_8888),
            rectForBitmap,
            0f,
            0f
        )

        rectForBitmap.recycle()

        texture.activateBitmap(bitmap)
        // The flag keeps the bitmap from being rebuilt and uploaded on every frame.
        textureCreated = true

        onPrepare()
    }

    override fun onPrepare() {
        super<BaseLayer>.onPrepare()
    }

    /**
     * Fits a 512×512 square into the context rect and centers it there; the caller recycles the
     * returned pooled rect.
     */
    fun getLayerRect(contextRect: RectF): MultiRect {
        return MultiRect.fitIntoWithMode(
            MultiRect.obtain(),
            512.0,
            512.0,
            contextRect.width().toDouble(),
            contextRect.height().toDouble(), false
        ).centerAt(contextRect.centerX(), contextRect.centerY())
    }

    override fun onDrawLayer(requested: ReadableRequest) {
        if (!textureCreated) createTexture()
        // Get the crop rect from the transformation
        val cropRect = transformSettings.getCropRect(requested.transformation)

        val layerRegion = requested.region

        // Scissor in the crop rect
        scissor.setScissor(cropRect, layerRegion).activate()

        // Corners of the layer rect centered in the crop rect
        getLayerRect(cropRect).apply {
            getPoints(transformedCoords)
            recycle()
        }
        cropRect.recycle()

        // Pooled transformation, recycled right after mapping the corners.
        val transformation = Transformation.obtain()
        requested.transformation
        transformation.mapPoints(transformedCoords)
        transformation.recycle()

        // Copy the corners for the texture coordinates
        System.arraycopy(transformedCoords, 0, clipQuad, 0, 8)

        // Scale the coords into the layer region
        GlShape.convertToVertices(transformedCoords, requested.region)
        GlShape.convertToTextureCoordinates(clipQuad, requested.region)
        // Update the shape with the scaled coordinates.
        layerShape.updateCoords(clipQuad, unitQuad, transformedCoords)

        // Bind layer shape
        layerShape.bind(layerDrawProgram)
        // Bind texture
        layerDrawProgram.bindTexture(texture)

        // Four vertices draw the quad as two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        layerShape.unbind()
        // Resetting the scissor keeps later layers from being clipped to this crop rect.
        scissor.reset()
    }

    override fun onBoundsChanged(bounds: Rect) {
        boundsRect.set(bounds)
        boundsRectF.set(bounds)
    }

    /**
     * Sets every lateinit GL field used in onDrawLayer; linear filtering and clamp-to-edge apply
     * to the texture.
     */
    override fun glSetup(): Boolean {
        scissor = GlClearScissor()
        layerShape = LayerShape(GlShape.QUAD_VERTICES, false)
        texture = Texture().apply {
            setParameters(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }
        layerDrawProgram = ShaderProgram()

        return true
    }

    override fun onEvent(event: TouchEvent) {
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun onTouchEvent(event: TouchEvent): Boolean {
        return false
    }
}

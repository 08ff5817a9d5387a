/*
 * Renders a focus blur over the requested image region in one of four modes, or hands the source
 * through unchanged when the mode is NO_FOCUS. doOperation copies the editor's image rect into
 * tempRect and calls prepareSourceMipMaps, which copies the source into the layers of a virtual
 * mip-map texture. It then derives the focus geometry through a TransformedVector and calls one
 * render method. Each render method configures its GL program and runs two passes. The first draws
 * from the source virtual texture into the layers of a second virtual texture; the second draws
 * from that into frameBufferTexture, which doOperation returns. The GL objects, tempRect and
 * mappedPoints are instance fields reused across calls, so the render methods depend on
 * prepareSourceMipMaps having run earlier in the same call.
 */
package ly.img.android.pesdk.backend.operator.rox

import sizeutil.BitmapSizeUtils
import ly.img.android.pesdk.backend.operator.rox.RoxDelegates.ObjectDelegate as GlResourceDelegate
import javax.microedition.khronos.opengles.GL10
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVirtualMipMapTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramGaussianBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramLinearBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMirroredBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramRadialBlur
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.MathUtils
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses may call the protected render methods. All of them read sourceVirtualMipMapTexture
 * and tempRect as doOperation leaves them, so they only give a meaningful result after
 * prepareSourceMipMaps has run in the same call.
 */
open class RoxFocusOperation : RoxGlOperation() {
    /**
     * Returned unchanged by getEstimatedMemoryConsumptionFactor at the end of the class; nothing
     * else in the class reads it.
     */
    private val memoryConsumptionFactor = 2f

    /**
     * One GL program per blur mode, each built by the factory lambda given to the aliased
     * RoxDelegates.ObjectDelegate. A call only touches the program of the current mode.
     */
    private val radialBlurProgram by GlResourceDelegate { GlProgramRadialBlur() }

    private val linearBlurProgram by GlResourceDelegate { GlProgramLinearBlur() }

    private val mirroredBlurProgram by GlResourceDelegate { GlProgramMirroredBlur() }

    private val gaussianBlurProgram by GlResourceDelegate { GlProgramGaussianBlur() }

    /**
     * Receives the source image, copied into up to eight framebuffer layers by
     * prepareSourceMipMaps. Every render method then reads back its width, height, border size,
     * mip levels and texture count.
     */
    private val sourceVirtualMipMapTexture by GlResourceDelegate { GlVirtualMipMapTexture() }

    /**
     * Target of each render method's first pass and input of its second pass. Its layout is
     * rebuilt every time from sourceVirtualMipMapTexture's values, so its layers match the source
     * layers.
     */
    private val preStepVirtualMipMapTexture by GlResourceDelegate { GlVirtualMipMapTexture() }

    /**
     * Output of every blur mode. prepareSourceMipMaps sizes it to the requested width and height,
     * the second pass of each render method records into it, and doOperation returns it. Linear
     * filtering is set only once, when the lambda builds it.
     */
    private val frameBufferTexture by GlResourceDelegate {
        GlFrameBufferTexture().also {
            it.setFilter(GL10.GL_LINEAR)
        }
    }

    /**
     * The three state models are looked up through stateHandler on first access, so none is
     * resolved until doOperation first needs it.
     */
    private val showState: EditorShowState by lazy {
        stateHandler.getStateModel(EditorShowState::class.java)
    }

    private val focusSettings: FocusSettings by lazy {
        stateHandler.getStateModel(FocusSettings::class.java)
    }

    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }

    /**
     * Scratch buffer for two points in the order start x, start y, end x, end y. renderLinearBlur
     * and renderMirroredBlur each fill it, rotate it in place and pass it to their program within
     * the same call.
     */
    private val mappedPoints = floatArrayOf(0f, 0f, 0f, 0f)

    /**
     * Obtained once and reused. doOperation fills it with the editor's image rect, and
     * prepareSourceMipMaps uses it for the mip level count, doOperation for blurSize and the
     * TransformedVector size, and every render method for setRegion.
     */
    private val tempRect: MultiRect = MultiRect.obtain()


    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    companion object

    /**
     * Copies the requested region into the layers of sourceVirtualMipMapTexture and returns that
     * texture. Layer i holds the image at 1/2^i resolution with a border around it. The method
     * also sizes frameBufferTexture to the requested width and height. The render methods copy the
     * border size and mip levels chosen here into preStepVirtualMipMapTexture and recompute the
     * layer count with the same formula, so the two layouts stay in step.
     */
    @Suppress("SuspiciousNameCombination")
    private fun prepareSourceMipMaps(requested: ReadableRequest): GlVirtualMipMapTexture {
        // Mutable copy of the request. Each layer derives its own request from it with a per-layer
        // transformation and region, and it is recycled only after the layer loop.
        val srcRequest = Request.obtain(requested)

        // Example: a 2000x1500 image rect at effectiveScale 2 gives r = 750. Then r / 20 / 5 =
        // 7.5, log2f gives about 2.91, and ceil yields mipLevels 3.
        val r = min(tempRect.getWidth(), tempRect.getHeight()) / requested.effectiveScale
        var minTexelSize = 5
        var mipLevels = ceil(
            BitmapSizeUtils.log2f(r / 20 / minTexelSize)
        ).toInt()

        sourceVirtualMipMapTexture.let { virtualTexture ->
            virtualTexture.setScaleX(1f)
            virtualTexture.setScaleY(1f)

            val width = requested.width
            val height = requested.height
            val regionRect = requested.region

            // the preview uses a single layer without border
            if (requested.isPreviewMode()) {
                mipLevels = 1
            }
            // This reset comes after mipLevels was computed, so that estimate always divides by 5,
            // even in preview. From here on a zero border makes mixingLayers, borderPixels and the
            // relative borders zero for every layer.
            if (requested.isPreviewMode()) {
                minTexelSize = 0
            }

            virtualTexture.setBorderSize(minTexelSize)
            virtualTexture.setMipLevels(mipLevels)
            // Layer count is one more than ceil(log2) of how often the bordered longest side
            // exceeds half the GL maximum texture size. The ratio is floored at 1, so a small
            // image gets one layer, and the result is capped at 8. Example: width 4000, height
            // 3000, border 5, mipLevels 4 and a maximum of 4096 give (16*5 + 4000) / 2048 = 1.99,
            // log2 0.99, ceil 1, so 2 layers.
            virtualTexture.setTextureCount(
                MathUtils.coerceAtMost(
                    8,
                    ceil(
                        BitmapSizeUtils.log2(
                            MathUtils.coerceAtLeast(
                                ((1 shl mipLevels) * minTexelSize + max(width, height)) /
                                        (GlTexture.getMaxTextureSize() / 2.0),
                                1.0
                            )
                        )
                    ).toInt() + 1
                )
            )
            virtualTexture.setWidth(width)
            virtualTexture.setHeight(height)
            // True when there are fewer layers than mip levels. The last layer then becomes the
            // merge layer and carries the border of every level it stands in for. In the example
            // above, 4 > 2 makes layer 1 the merge layer.
            val doulbelLayer = mipLevels > virtualTexture.getTextureCount()
            // Region units per output pixel on each axis. They turn a border in pixels into a
            // margin on the source region below. Example: a region 8000 wide requested at width
            // 4000 gives scaleX 2.
            virtualTexture.setScaleX(regionRect.width() / width)
            virtualTexture.setScaleY(regionRect.height() / height)

            //////////////////////////////////////////////////////////////////////////////////
            // Init and scale each layer
            //////////////////////////////////////////////////////////////////////////////////
            for (i in 0 until virtualTexture.getTextureCount()) {
                // Layer i samples 2^i pixels per texel: layer 0 is full size, layer 1 half size,
                // and so on.
                val texelSize = 1 shl i
                val isMergeLayer = doulbelLayer && i == virtualTexture.getTextureCount() - 1

                // The merge layer has to cover the border of all remaining mip levels.
                val mixingLayers = if (isMergeLayer) {
                    (1 shl (mipLevels - i)) * minTexelSize
                } else {
                    minTexelSize
                }
                // The border sits on both sides, hence twice mixingLayers. In the example, layer 0
                // gets mixingLayers 5 and a size of 4010x3010. The merge layer 1 gets (1 shl 3) *
                // 5 = 40, so it is 80 + 2000 = 2080 wide and 80 + 1500 = 1580 high. The floor of 1
                // keeps a layer from getting a zero size when the image is smaller than the texel
                // size.
                val layerBorderSize = mixingLayers * 2
                val widthBorder = MathUtils.coerceIntAtLeast(layerBorderSize + width / texelSize, 1)
                val heightBorder = MathUtils.coerceIntAtLeast(layerBorderSize + height / texelSize, 1)

                // Each layer takes four ints: bordered width, bordered height, mixingLayers and
                // total border size. This method writes slots 0 to 7.
                virtualTexture.getLayerInfo().let { layerInfoArray ->
                    layerInfoArray[i * 4 + 0] = widthBorder
                    layerInfoArray[i * 4 + 1] = heightBorder
                    layerInfoArray[i * 4 + 2] = mixingLayers
                    layerInfoArray[i * 4 + 3] = layerBorderSize
                }

                // This local shadows the output field and refers to the layer's own framebuffer.
                // The merge layer gets mip-mapped nearest filtering and the other layers of a
                // multi-layer texture get plain linear filtering.
                val frameBufferTexture: GlFrameBufferTexture = virtualTexture.getTextures()[i]
                if (virtualTexture.getTextureCount() == 1) {
                    // if we only have one layer use trilinear filtering
                    frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_LINEAR)
                } else if (isMergeLayer) {
                    frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_NEAREST)
                } else {
                    frameBufferTexture.setFilter(GL10.GL_LINEAR)
                }

                // Uses the same bordered size that goes into the layer info and stepInfo, so all
                // three agree.
                frameBufferTexture.setSize(widthBorder, heightBorder)

                try {
                    // stopRecord in the finally block ends the recording even when fetching or
                    // drawing throws. The exception is only printed, and the loop goes on with the
                    // next layer.
                    frameBufferTexture.startRecord(true)

                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                    stepInfo.setWidth(widthBorder)
                    stepInfo.setHeight(heightBorder)
                    // Border in full-resolution pixels: mixingLayers texels of this layer, each
                    // 2^i pixels wide. For the merge layer in the example this is 40 * 2 = 80.
                    val borderPixels = mixingLayers * texelSize
                    stepInfo.setBorderLeft(borderPixels)
                    stepInfo.setBorderTop(borderPixels)
                    stepInfo.setBorderRight(borderPixels)
                    stepInfo.setBorderBottom(borderPixels)
                    stepInfo.setTexelSize(texelSize)
                    // Border as a fraction of the bordered layer size, for example 40 / 2080
                    // horizontally for the merge layer. The render methods compute the same
                    // fractions for setSampleBounds.
                    val relativeBorderY = mixingLayers.toFloat() / heightBorder
                    stepInfo.setRelativeTop(relativeBorderY)
                    val relativeBorderX = mixingLayers.toFloat() / widthBorder
                    stepInfo.setRelativeLeft(relativeBorderX)
                    stepInfo.setRelativeRight(relativeBorderX)
                    stepInfo.setRelativeBottom(relativeBorderY)

                    val srcRect = stepInfo.getSourceRect()
                    srcRect.set(regionRect)

                    // Grows the source region by the border, converted to region units with the
                    // scale factors set above, so the copied layer also holds image content around
                    // the region. Example: 80 border pixels at scaleX 2 add 160 units on the left
                    // and 160 on the right.
                    srcRect.addMargin(
                        stepInfo.getBorderLeft() * virtualTexture.getScaleX(),
                        stepInfo.getBorderTop() * virtualTexture.getScaleY(),
                        stepInfo.getBorderRight() * virtualTexture.getScaleX(),
                        stepInfo.getBorderBottom() * virtualTexture.getScaleY()
                    )

                    // Fetches this layer's source with the step's transformation and the enlarged
                    // region. srcRequest is shared by all layers, and each layer applies
                    // withTransformation and withRegion before asReadable.
                    val source = requestSourceAsTexture(
                        srcRequest.withTransformation(stepInfo.getTransformation()).withRegion(stepInfo.getSourceRect()).asReadable()
                    )

                    // Draws the fetched source with the virtual texture's copy program into the
                    // framebuffer being recorded, which fills this layer.
                    val rect = virtualTexture.getRect()
                    val copyProgram = virtualTexture.getCopyProgram()
                    rect.enable(copyProgram)
                    copyProgram.setImage(source)
                    rect.draw()
                    rect.disable()

                    stepInfo.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    frameBufferTexture.stopRecord()
                }

            }
            // fill the remaining layer slots with the info of the last layer
            for (i in virtualTexture.getTextureCount() until 8) {
                // Copying the last real layer into the slots up to 7 overwrites values left from
                // an earlier call that had more layers. After this every slot describes a layer
                // that exists.
                virtualTexture.getLayerInfo().let { layerInfoArray ->
                    layerInfoArray[i * 4 + 0] = layerInfoArray[(virtualTexture.getTextureCount() - 1) * 4 + 0]
                    layerInfoArray[i * 4 + 1] = layerInfoArray[(virtualTexture.getTextureCount() - 1) * 4 + 1]
                    layerInfoArray[i * 4 + 2] = layerInfoArray[(virtualTexture.getTextureCount() - 1) * 4 + 2]
                    layerInfoArray[i * 4 + 3] = layerInfoArray[(virtualTexture.getTextureCount() - 1) * 4 + 3]
                }
            }
        }
        // Recycled only after every layer has taken its derived request from it.
        srcRequest.recycle()
        // Sizes the output framebuffer to the requested width and height stored on the virtual
        // texture. The second pass of each render method draws into it at this size.
        frameBufferTexture.setSize(sourceVirtualMipMapTexture.getWidth(), sourceVirtualMipMapTexture.getHeight())
        // doOperation discards this return value and reads the field directly.
        return sourceVirtualMipMapTexture
    }


    /**
     * Returns the source unchanged for NO_FOCUS and otherwise the focus-blurred
     * frameBufferTexture. The steps run in a fixed order: tempRect, prepareSourceMipMaps, the
     * focus vector, then one render method. Each later step reads fields that the earlier ones
     * fill.
     */
    @Suppress("SuspiciousNameCombination")
    override fun doOperation(requested: ReadableRequest): GlTexture {
        val mode = focusSettings.focusMode
        if (mode == FocusSettings.MODE.NO_FOCUS) {
            // The pass-through copies the request only to hand it to requestSourceAsTexture, and
            // recycles the copy once the texture is returned.
            val request = Request.obtain(requested)
            val result = requestSourceAsTexture(request)
            request.recycle()
            return result
        }

        // tempRect must hold the current image rect before the mip levels and blurSize are derived
        // from it and before the render calls pass it to setRegion.
        tempRect.set(showState.getImageRect())

        // Fills sourceVirtualMipMapTexture and sizes frameBufferTexture. The returned texture is
        // not kept, because the render methods read the field.
        prepareSourceMipMaps(requested)

        // Maps the focus settings into destination values through the current transformation and
        // the image rect size. The render methods read destinationPositionX/Y, destinationWidth,
        // destinationSize and destinationRotation from it.
        val vector = TransformedVector.obtain()
        val scale = transformSettings.obtainTransformation()
        vector.updateTransformation(scale, tempRect.width(), tempRect.height())
        // The transformation is only needed by updateTransformation, so it is recycled right after
        // that call.
        scale.recycle()

        vector.setSource(
            focusSettings.focusX,
            focusSettings.focusY,
            focusSettings.clampedFocusInnerRadius,
            focusSettings.clampedFocusOuterRadius,
            focusSettings.focusAngle
        )

        // The blur radius scales with the shorter image edge. Example: a 1000x800 rect gives
        // minEdge 40, so intensity 0.5 yields blurSize 21 and intensity 0 yields 1.
        val minEdge = min(tempRect.width(), tempRect.height()) / 20f
        val blurSize = 1f + minEdge * focusSettings.intensity

        when (mode) {
            FocusSettings.MODE.RADIAL -> renderRadialBlur(blurSize, requested.region, vector)
            FocusSettings.MODE.LINEAR -> renderLinearBlur(blurSize, requested.region, vector)
            FocusSettings.MODE.MIRRORED -> renderMirroredBlur(blurSize, requested.region, vector)
            FocusSettings.MODE.GAUSSIAN -> renderGaussianBlur(blurSize, requested.region)
            // Cannot be reached, because NO_FOCUS already returned at the top of the method.
            FocusSettings.MODE.NO_FOCUS -> throw IllegalStateException()
        }

        // Recycled after the render call, which has already read every value it needs from the
        // vector.
        vector.recycle()

        return frameBufferTexture
    }

    /**
     * Gives the radial program a center at the destination position, an inner radius of
     * destinationWidth and a gradient size of destinationSize minus destinationWidth; for example,
     * 100 and 300 - 100 = 200. It then runs the two passes shared by all modes: source virtual
     * texture into each pre-step layer, then pre-step texture into frameBufferTexture.
     */
    @Suppress("SuspiciousNameCombination")
    protected fun renderRadialBlur(blurSize: Float, regionRect: MultiRect, scaleContext: TransformedVector) {
        val radialCenterX = scaleContext.destinationPositionX
        val radialCenterY = scaleContext.destinationPositionY
        val radialInRadius = scaleContext.destinationWidth
        val radialOutRadius = scaleContext.destinationSize - scaleContext.destinationWidth

        radialBlurProgram.let { program ->
            program.useTextureType(
                textureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
                textureCount = sourceVirtualMipMapTexture.getTextureCount()
            )

            // prepare follows useTextureType, so the program is prepared for the layer count that
            // prepareSourceMipMaps set in this call.
            program.prepare()

            // Region, texture size, blur radius, radius, gradient and center are set once here and
            // not again before either pass. Only sample bounds, input texture and offset change
            // between the passes.
            program.setRegion(
                regionRect, tempRect, sourceVirtualMipMapTexture.getWidth(),
                sourceVirtualMipMapTexture.getHeight()
            )

            program.setTextureSize(sourceVirtualMipMapTexture.getWidth(), sourceVirtualMipMapTexture.getHeight())

            program.setBlurRadius(blurSize)
            program.setRadius(radialInRadius)
            program.setGradientSize(radialOutRadius)
            program.setCenter(radialCenterX, radialCenterY)

            preStepVirtualMipMapTexture.let { virtualTexture ->
                val sourceWidth = sourceVirtualMipMapTexture.getWidth()
                val sourceHeight = sourceVirtualMipMapTexture.getHeight()
                val borderSize = sourceVirtualMipMapTexture.getBorderSize()
                val mipLevels = sourceVirtualMipMapTexture.getMipLevels()

                // Rebuilds the pre-step layout from the source's width, height, border and mip
                // levels with the same formula as prepareSourceMipMaps. Each pre-step layer
                // therefore gets the size and border of the matching source layer.
                virtualTexture.setBorderSize(borderSize)
                virtualTexture.setMipLevels(mipLevels)
                virtualTexture.setTextureCount(
                    MathUtils.coerceAtMost(
                        8,
                        ceil(
                            BitmapSizeUtils.log2(
                                MathUtils.coerceAtLeast(
                                    ((1 shl mipLevels) * borderSize + max(sourceWidth, sourceHeight)) /
                                            (GlTexture.getMaxTextureSize() / 2.0),
                                    1.0
                                )
                            )
                        ).toInt() + 1
                    )
                )
                virtualTexture.setWidth(sourceWidth)
                virtualTexture.setHeight(sourceHeight)
                val doubelLayer = mipLevels > virtualTexture.getTextureCount()

                for (i in 0 until virtualTexture.getTextureCount()) {
                    val texelSize = 1 shl i
                    val isMergeLayer = doubelLayer && i == virtualTexture.getTextureCount() - 1

                    // the merge layer has to cover the border of all remaining mip levels
                    val mixingLayers = if (isMergeLayer)
                        (1 shl (mipLevels - i)) * borderSize else borderSize
                    val layerBorderSize = mixingLayers * 2
                    val widthBorder = MathUtils.coerceIntAtLeast(layerBorderSize + sourceWidth / texelSize, 1)
                    val heightBorder = MathUtils.coerceIntAtLeast(layerBorderSize + sourceHeight / texelSize, 1)

                    virtualTexture.getLayerInfo()[i * 4 + 0] = widthBorder
                    virtualTexture.getLayerInfo()[i * 4 + 1] = heightBorder
                    virtualTexture.getLayerInfo()[i * 4 + 2] = mixingLayers
                    virtualTexture.getLayerInfo()[i * 4 + 3] = layerBorderSize

                    // Local that shadows the output field; it is the pre-step layer's own
                    // framebuffer, filtered by the same rule as in prepareSourceMipMaps.
                    val frameBufferTexture: GlFrameBufferTexture = virtualTexture.getTextures()[i]
                    if (virtualTexture.getTextureCount() == 1) {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_LINEAR)
                    } else if (isMergeLayer) {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_NEAREST)
                    } else {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR)
                    }

                    frameBufferTexture.setSize(widthBorder, heightBorder)

                    try {
                        frameBufferTexture.startRecord(true)

                        // Only the relative borders are read back from stepInfo here, for
                        // setSampleBounds.
                        val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                        stepInfo.setWidth(widthBorder)
                        stepInfo.setHeight(heightBorder)
                        val borderPixels = mixingLayers * texelSize
                        stepInfo.setBorderLeft(borderPixels)
                        stepInfo.setBorderTop(borderPixels)
                        stepInfo.setBorderRight(borderPixels)
                        stepInfo.setBorderBottom(borderPixels)
                        stepInfo.setTexelSize(texelSize)
                        val relativeBorderY = mixingLayers.toFloat() / heightBorder
                        stepInfo.setRelativeTop(relativeBorderY)
                        val relativeBorderX = mixingLayers.toFloat() / widthBorder
                        stepInfo.setRelativeLeft(relativeBorderX)
                        stepInfo.setRelativeRight(relativeBorderX)
                        stepInfo.setRelativeBottom(relativeBorderY)

                        // Passes this layer's border fractions for the first-pass draw; the second
                        // pass resets them to zero.
                        program.setSampleBounds(
                            stepInfo.getRelativeLeft(),
                            stepInfo.getRelativeTop(),
                            stepInfo.getRelativeRight(),
                            stepInfo.getRelativeBottom()
                        )

                        // The first pass reads the source virtual texture no matter which pre-step
                        // layer is being written.
                        program.setTexture(sourceVirtualMipMapTexture)


                        // The first pass uses offset (0.5, 0.5) and the second uses (-0.5, 0.5);
                        // the x sign is the only difference in offset.
                        program.setOffset(0.5f, 0.5f)
                        program.draw()

                        stepInfo.recycle()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        frameBufferTexture.stopRecord()
                    }

                }
                // fill the remaining layer slots with the info of the last layer
                for (i in virtualTexture.getTextureCount() until 8) {
                    // Same slot fill as in prepareSourceMipMaps, so all 8 pre-step slots describe
                    // existing layers.
                    virtualTexture.getLayerInfo()[i * 4 + 0] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 0]
                    virtualTexture.getLayerInfo()[i * 4 + 1] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 1]
                    virtualTexture.getLayerInfo()[i * 4 + 2] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 2]
                    virtualTexture.getLayerInfo()[i * 4 + 3] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 3]
                }
            }

            // From here on frameBufferTexture is the output field again, sized by
            // prepareSourceMipMaps.
            val frameBufferTexture = frameBufferTexture
            try {
                frameBufferTexture.startRecord(true)
                // Second pass: zero sample bounds and the pre-step texture as input, recorded into
                // the output. stopRecord runs in finally, as in the layer loop.
                program.setSampleBounds(0f, 0f, 0f, 0f)
                program.setTexture(preStepVirtualMipMapTexture)
                program.setOffset(-0.5f, 0.5f)
                program.draw()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                frameBufferTexture.stopRecord()
            }
        }
    }

    /**
     * Gives the linear program a start point at the destination position and an end point
     * destinationSize minus destinationWidth away from it, both rotated together by
     * destinationRotation. It then runs the same two passes as renderRadialBlur.
     */
    @Suppress("SuspiciousNameCombination")
    protected fun renderLinearBlur(blurSize: Float, regionRect: MultiRect, scaleContext: TransformedVector) {
        val linearCenterX = scaleContext.destinationPositionX
        val linearCenterY = scaleContext.destinationPositionY
        val linearRotation = scaleContext.destinationRotation
        val scaleRadius = scaleContext.destinationSize - scaleContext.destinationWidth

        // Before rotation the end point is the center with y reduced by scaleRadius: center (500,
        // 400) with scaleRadius 150 gives end (500, 250). Rotating about the center keeps the
        // start point fixed and moves the end point on a circle of that radius.
        mappedPoints[0] = linearCenterX
        mappedPoints[1] = linearCenterY
        mappedPoints[2] = linearCenterX
        mappedPoints[3] = -scaleRadius + linearCenterY


        // Rotate the points around the center
        val transformation = Transformation.obtain()
        transformation.setRotate(
            linearRotation, linearCenterX, linearCenterY
        )
        transformation.mapPoints(mappedPoints)
        // mapPoints has already written the rotated points into mappedPoints, so the
        // transformation can go back.
        transformation.recycle()

        linearBlurProgram.let { program ->
            program.useTextureType(
                textureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
                textureCount = sourceVirtualMipMapTexture.getTextureCount()
            )
            program.prepare()

            program.setRegion(
                regionRect,
                tempRect,
                sourceVirtualMipMapTexture.getWidth(),
                sourceVirtualMipMapTexture.getHeight()
            )

            program.setTextureSize(sourceVirtualMipMapTexture.getWidth(), sourceVirtualMipMapTexture.getHeight())
            program.setBlurRadius(blurSize)
            // Reads the rotated buffer. The mirrored mode refills the same buffer, so these values
            // are only valid until the next render call.
            program.setStartPoint(mappedPoints[0], mappedPoints[1])
            program.setEndPoint(mappedPoints[2], mappedPoints[3])

            preStepVirtualMipMapTexture.let { virtualTexture ->
                val sourceWidth = sourceVirtualMipMapTexture.getWidth()
                val sourceHeight = sourceVirtualMipMapTexture.getHeight()
                val borderSize = sourceVirtualMipMapTexture.getBorderSize()
                val mipLevels = sourceVirtualMipMapTexture.getMipLevels()

                virtualTexture.setBorderSize(borderSize)
                virtualTexture.setMipLevels(mipLevels)
                virtualTexture.setTextureCount(
                    MathUtils.coerceAtMost(
                        8,
                        ceil(
                            BitmapSizeUtils.log2(
                                MathUtils.coerceAtLeast(
                                    ((1 shl mipLevels) * borderSize + max(sourceWidth, sourceHeight)) /
                                            (GlTexture.getMaxTextureSize() / 2.0),
                                    1.0
                                )
                            )
                        ).toInt() + 1
                    )
                )
                virtualTexture.setWidth(sourceWidth)
                virtualTexture.setHeight(sourceHeight)
                val doubelLayer = mipLevels > virtualTexture.getTextureCount()

                for (i in 0 until virtualTexture.getTextureCount()) {
                    val texelSize = 1 shl i
                    val isMergeLayer = doubelLayer && i == virtualTexture.getTextureCount() - 1
                    val mixingLayers = if (isMergeLayer)
                        (1 shl (mipLevels - i)) * borderSize else borderSize
                    val layerBorderSize = mixingLayers * 2
                    val widthBorder = MathUtils.coerceIntAtLeast(layerBorderSize + sourceWidth / texelSize, 1)
                    val heightBorder = MathUtils.coerceIntAtLeast(layerBorderSize + sourceHeight / texelSize, 1)

                    virtualTexture.getLayerInfo()[i * 4 + 0] = widthBorder
                    virtualTexture.getLayerInfo()[i * 4 + 1] = heightBorder
                    virtualTexture.getLayerInfo()[i * 4 + 2] = mixingLayers
                    virtualTexture.getLayerInfo()[i * 4 + 3] = layerBorderSize

                    // Shadowing local for the pre-step layer's framebuffer, filtered by the same
                    // rule as the source layers.
                    val frameBufferTexture: GlFrameBufferTexture = virtualTexture.getTextures()[i]
                    if (virtualTexture.getTextureCount() == 1) {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_LINEAR)
                    } else if (isMergeLayer) {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_NEAREST)
                    } else {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR)
                    }

                    frameBufferTexture.setSize(widthBorder, heightBorder)

                    try {
                        frameBufferTexture.startRecord(true)

                        val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                        stepInfo.setWidth(widthBorder)
                        stepInfo.setHeight(heightBorder)
                        val borderPixels = mixingLayers * texelSize
                        stepInfo.setBorderLeft(borderPixels)
                        stepInfo.setBorderTop(borderPixels)
                        stepInfo.setBorderRight(borderPixels)
                        stepInfo.setBorderBottom(borderPixels)
                        stepInfo.setTexelSize(texelSize)
                        val relativeBorderY = mixingLayers.toFloat() / heightBorder
                        stepInfo.setRelativeTop(relativeBorderY)
                        val relativeBorderX = mixingLayers.toFloat() / widthBorder
                        stepInfo.setRelativeLeft(relativeBorderX)
                        stepInfo.setRelativeRight(relativeBorderX)
                        stepInfo.setRelativeBottom(relativeBorderY)

                        // Layer border fractions for the first pass, reset to zero before the
                        // second.
                        program.setSampleBounds(
                            stepInfo.getRelativeLeft(),
                            stepInfo.getRelativeTop(),
                            stepInfo.getRelativeRight(),
                            stepInfo.getRelativeBottom()
                        )

                        program.setOffset(0.5f, 0.5f)
                        program.setTexture(sourceVirtualMipMapTexture)
                        program.draw()

                        stepInfo.recycle()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        frameBufferTexture.stopRecord()
                    }

                }
                // Fills the unused slots up to 7 with the last real layer's layout, as in the
                // other methods.
                for (i in virtualTexture.getTextureCount() until 8) {
                    virtualTexture.getLayerInfo()[i * 4 + 0] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 0]
                    virtualTexture.getLayerInfo()[i * 4 + 1] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 1]
                    virtualTexture.getLayerInfo()[i * 4 + 2] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 2]
                    virtualTexture.getLayerInfo()[i * 4 + 3] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 3]
                }
            }

            // Output field again: the second pass reads the pre-step texture with zero bounds and
            // offset (-0.5, 0.5).
            val frameBufferTexture = frameBufferTexture
            try {
                frameBufferTexture.startRecord(true)
                program.setSampleBounds(0f, 0f, 0f, 0f)
                program.setOffset(-0.5f, 0.5f)
                program.setTexture(preStepVirtualMipMapTexture)
                program.draw()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                frameBufferTexture.stopRecord()
            }
        }
    }


    /**
     * Gives the mirrored program a radius of destinationWidth, a gradient of destinationSize minus
     * destinationWidth, and a line through the destination position at destinationRotation, given
     * as two points. It then runs the same two passes as the other modes.
     */
    @Suppress("SuspiciousNameCombination")
    protected fun renderMirroredBlur(blurSize: Float, regionRect: MultiRect, scaleContext: TransformedVector) {


        val mirrorCenterX = scaleContext.destinationPositionX
        val mirrorCenterY = scaleContext.destinationPositionY
        val mirrorRotation = scaleContext.destinationRotation
        val mirrorRadius = scaleContext.destinationWidth
        val mirrorEdgeSize = scaleContext.destinationSize - scaleContext.destinationWidth

        // The two points lie 1000 units left and right of the center on a horizontal line.
        // Rotating them about the center turns the line by destinationRotation and keeps it
        // through the center. Example: center (500, 400) gives (-500, 400) and (1500, 400) before
        // rotation.
        mappedPoints[0] = mirrorCenterX + -1000f
        mappedPoints[1] = mirrorCenterY
        mappedPoints[2] = mirrorCenterX + 1000f
        mappedPoints[3] = mirrorCenterY
        // Rotate the points around the center
        val transformation = Transformation.obtain()
        transformation.setRotate(
            mirrorRotation, mirrorCenterX, mirrorCenterY
        )
        transformation.mapPoints(mappedPoints)
        transformation.recycle()

        mirroredBlurProgram.let { program ->
            program.useTextureType(
                textureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
                textureCount = sourceVirtualMipMapTexture.getTextureCount()
            )

            program.prepare()
            program.setRegion(
                regionRect,
                tempRect,
                sourceVirtualMipMapTexture.getWidth(),
                sourceVirtualMipMapTexture.getHeight()
            )

            program.setTextureSize(sourceVirtualMipMapTexture.getWidth(), sourceVirtualMipMapTexture.getHeight())
            program.setBlurRadius(blurSize)
            program.setRadius(mirrorRadius)
            program.setGradientSize(mirrorEdgeSize)
            program.setStartPoint(mappedPoints[0], mappedPoints[1])
            program.setEndPoint(mappedPoints[2], mappedPoints[3])

            preStepVirtualMipMapTexture.let { virtualTexture ->
                val sourceWidth = sourceVirtualMipMapTexture.getWidth()
                val sourceHeight = sourceVirtualMipMapTexture.getHeight()
                val borderSize = sourceVirtualMipMapTexture.getBorderSize()
                val mipLevels = sourceVirtualMipMapTexture.getMipLevels()

                virtualTexture.setBorderSize(borderSize)
                virtualTexture.setMipLevels(mipLevels)
                virtualTexture.setTextureCount(
                    MathUtils.coerceAtMost(
                        8,
                        ceil(
                            BitmapSizeUtils.log2(
                                MathUtils.coerceAtLeast(
                                    ((1 shl mipLevels) * borderSize + max(sourceWidth, sourceHeight)) /
                                            (GlTexture.getMaxTextureSize() / 2.0),
                                    1.0
                                )
                            )
                        ).toInt() + 1
                    )
                )
                virtualTexture.setWidth(sourceWidth)
                virtualTexture.setHeight(sourceHeight)
                val doubelLayer = mipLevels > virtualTexture.getTextureCount()

                for (i in 0 until virtualTexture.getTextureCount()) {
                    val texelSize = 1 shl i
                    val isMergeLayer = doubelLayer && i == virtualTexture.getTextureCount() - 1
                    val mixingLayers = if (isMergeLayer)
                        (1 shl (mipLevels - i)) * borderSize else borderSize
                    val layerBorderSize = mixingLayers * 2
                    val widthBorder = MathUtils.coerceIntAtLeast(layerBorderSize + sourceWidth / texelSize, 1)
                    val heightBorder = MathUtils.coerceIntAtLeast(layerBorderSize + sourceHeight / texelSize, 1)

                    virtualTexture.getLayerInfo()[i * 4 + 0] = widthBorder
                    virtualTexture.getLayerInfo()[i * 4 + 1] = heightBorder
                    virtualTexture.getLayerInfo()[i * 4 + 2] = mixingLayers
                    virtualTexture.getLayerInfo()[i * 4 + 3] = layerBorderSize

                    // Shadowing local for the pre-step layer's framebuffer, filtered by the same
                    // rule as the source layers.
                    val frameBufferTexture: GlFrameBufferTexture = virtualTexture.getTextures()[i]
                    if (virtualTexture.getTextureCount() == 1) {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_LINEAR)
                    } else if (isMergeLayer) {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_NEAREST)
                    } else {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR)
                    }

                    frameBufferTexture.setSize(widthBorder, heightBorder)

                    try {
                        frameBufferTexture.startRecord(true)

                        val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                        stepInfo.setWidth(widthBorder)
                        stepInfo.setHeight(heightBorder)
                        val borderPixels = mixingLayers * texelSize
                        stepInfo.setBorderLeft(borderPixels)
                        stepInfo.setBorderTop(borderPixels)
                        stepInfo.setBorderRight(borderPixels)
                        stepInfo.setBorderBottom(borderPixels)
                        stepInfo.setTexelSize(texelSize)
                        val relativeBorderY = mixingLayers.toFloat() / heightBorder
                        stepInfo.setRelativeTop(relativeBorderY)
                        val relativeBorderX = mixingLayers.toFloat() / widthBorder
                        stepInfo.setRelativeLeft(relativeBorderX)
                        stepInfo.setRelativeRight(relativeBorderX)
                        stepInfo.setRelativeBottom(relativeBorderY)

                        // Layer border fractions for the first pass, reset to zero before the
                        // second.
                        program.setSampleBounds(
                            stepInfo.getRelativeLeft(),
                            stepInfo.getRelativeTop(),
                            stepInfo.getRelativeRight(),
                            stepInfo.getRelativeBottom()
                        )


                        program.setOffset(0.5f, 0.5f)
                        program.setTexture(sourceVirtualMipMapTexture)
                        program.draw()

                        stepInfo.recycle()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        frameBufferTexture.stopRecord()
                    }

                }
                // Fills the unused slots up to 7 with the last real layer's layout.
                for (i in virtualTexture.getTextureCount() until 8) {
                    virtualTexture.getLayerInfo()[i * 4 + 0] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 0]
                    virtualTexture.getLayerInfo()[i * 4 + 1] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 1]
                    virtualTexture.getLayerInfo()[i * 4 + 2] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 2]
                    virtualTexture.getLayerInfo()[i * 4 + 3] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 3]
                }
            }

            // Output field again: the second pass reads the pre-step texture with zero bounds and
            // offset (-0.5, 0.5).
            val frameBufferTexture = frameBufferTexture
            try {
                frameBufferTexture.startRecord(true)
                program.setSampleBounds(0f, 0f, 0f, 0f)
                program.setOffset(-0.5f, 0.5f)
                program.setTexture(preStepVirtualMipMapTexture)
                program.draw()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                frameBufferTexture.stopRecord()
            }
        }
    }

    /**
     * Takes no focus geometry, only blurSize and the region, which is why doOperation passes no
     * TransformedVector here. The two passes match the other modes.
     */
    protected fun renderGaussianBlur(blurSize: Float, regionRect: MultiRect) {

        gaussianBlurProgram.let { program ->
            program.useTextureType(
                textureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
                textureCount = sourceVirtualMipMapTexture.getTextureCount()
            )
            program.prepare()

            program.setRegion(
                regionRect,
                tempRect,
                sourceVirtualMipMapTexture.getWidth(),
                sourceVirtualMipMapTexture.getHeight()
            )
            program.setTextureSize(sourceVirtualMipMapTexture.getWidth(), sourceVirtualMipMapTexture.getHeight())
            program.setBlurRadius(blurSize)


            preStepVirtualMipMapTexture.let { virtualTexture ->
                val sourceWidth = sourceVirtualMipMapTexture.getWidth()
                val sourceHeight = sourceVirtualMipMapTexture.getHeight()
                val borderSize = sourceVirtualMipMapTexture.getBorderSize()
                val mipLevels = sourceVirtualMipMapTexture.getMipLevels()

                virtualTexture.setBorderSize(borderSize)
                virtualTexture.setMipLevels(mipLevels)
                virtualTexture.setTextureCount(
                    MathUtils.coerceAtMost(
                        8,
                        ceil(
                            BitmapSizeUtils.log2(
                                MathUtils.coerceAtLeast(
                                    ((1 shl mipLevels) * borderSize + max(sourceWidth, sourceHeight)) /
                                            (GlTexture.getMaxTextureSize() / 2.0),
                                    1.0
                                )
                            )
                        ).toInt() + 1
                    )
                )
                virtualTexture.setWidth(sourceWidth)
                virtualTexture.setHeight(sourceHeight)
                val doubelLayer = mipLevels > virtualTexture.getTextureCount()

                for (i in 0 until virtualTexture.getTextureCount()) {
                    val texelSize = 1 shl i
                    val isMergeLayer = doubelLayer && i == virtualTexture.getTextureCount() - 1
                    val mixingLayers = if (isMergeLayer)
                        (1 shl (mipLevels - i)) * borderSize else borderSize
                    val layerBorderSize = mixingLayers * 2
                    val widthBorder = MathUtils.coerceIntAtLeast(layerBorderSize + sourceWidth / texelSize, 1)
                    val heightBorder = MathUtils.coerceIntAtLeast(layerBorderSize + sourceHeight / texelSize, 1)

                    virtualTexture.getLayerInfo()[i * 4 + 0] = widthBorder
                    virtualTexture.getLayerInfo()[i * 4 + 1] = heightBorder
                    virtualTexture.getLayerInfo()[i * 4 + 2] = mixingLayers
                    virtualTexture.getLayerInfo()[i * 4 + 3] = layerBorderSize

                    // Shadowing local for the pre-step layer's framebuffer, filtered by the same
                    // rule as the source layers.
                    val frameBufferTexture: GlFrameBufferTexture = virtualTexture.getTextures()[i]
                    if (virtualTexture.getTextureCount() == 1) {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_LINEAR)
                    } else if (isMergeLayer) {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR_MIPMAP_NEAREST)
                    } else {
                        frameBufferTexture.setFilter(GL10.GL_LINEAR)
                    }

                    frameBufferTexture.setSize(widthBorder, heightBorder)

                    try {
                        frameBufferTexture.startRecord(true)

                        val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
                        stepInfo.setWidth(widthBorder)
                        stepInfo.setHeight(heightBorder)
                        val borderPixels = mixingLayers * texelSize
                        stepInfo.setBorderLeft(borderPixels)
                        stepInfo.setBorderTop(borderPixels)
                        stepInfo.setBorderRight(borderPixels)
                        stepInfo.setBorderBottom(borderPixels)
                        stepInfo.setTexelSize(texelSize)
                        val relativeBorderY = mixingLayers.toFloat() / heightBorder
                        stepInfo.setRelativeTop(relativeBorderY)
                        val relativeBorderX = mixingLayers.toFloat() / widthBorder
                        stepInfo.setRelativeLeft(relativeBorderX)
                        stepInfo.setRelativeRight(relativeBorderX)
                        stepInfo.setRelativeBottom(relativeBorderY)

                        // Layer border fractions for the first pass, reset to zero before the
                        // second.
                        program.setSampleBounds(
                            stepInfo.getRelativeLeft(),
                            stepInfo.getRelativeTop(),
                            stepInfo.getRelativeRight(),
                            stepInfo.getRelativeBottom()
                        )

                        program.setOffset(0.5f, 0.5f)
                        program.setTexture(sourceVirtualMipMapTexture)
                        program.draw()

                        stepInfo.recycle()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        frameBufferTexture.stopRecord()
                    }

                }
                // Fills the unused slots up to 7 with the last real layer's layout.
                for (i in virtualTexture.getTextureCount() until 8) {
                    virtualTexture.getLayerInfo()[i * 4 + 0] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 0]
                    virtualTexture.getLayerInfo()[i * 4 + 1] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 1]
                    virtualTexture.getLayerInfo()[i * 4 + 2] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 2]
                    virtualTexture.getLayerInfo()[i * 4 + 3] = virtualTexture.getLayerInfo()[(virtualTexture.getTextureCount() - 1) * 4 + 3]
                }
            }

            // Output field again: the second pass reads the pre-step texture with zero bounds and
            // offset (-0.5, 0.5).
            val frameBufferTexture = frameBufferTexture
            try {
                frameBufferTexture.startRecord(true)
                program.setSampleBounds(0f, 0f, 0f, 0f)
                program.setTexture(preStepVirtualMipMapTexture)
                program.setOffset(-0.5f, 0.5f)
                program.draw()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                frameBufferTexture.stopRecord()
            }
        }
    }

    /**
     * Returns memoryConsumptionFactor, which is fixed at 2 for this operation.
     */
    override fun getEstimatedMemoryConsumptionFactor(): Float = memoryConsumptionFactor
}

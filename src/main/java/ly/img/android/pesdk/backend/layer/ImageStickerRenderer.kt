/*
 * Draws an image sticker layer: a GL texture is filled from the sticker's source bitmap and drawn
 * through a sticker shader at the placement stored in the layer settings, while touch gestures are
 * turned into new placement values with snapping. Bitmap loading goes through BitmapLoader, either
 * on the caller's thread or on its own named thread. loadBitmapCache picks a target pixel area,
 * skips reloads whose area barely changed, and sets isLoading and currentCacheKey before the
 * loader reads them. When loading ends, postTouchTask runs on the main thread to write an initial
 * placement and start any reload that was requested in the meantime. In preview mode, onDrawLayer
 * schedules cacheLoadTask, which keeps reposting itself until bitmapReady is set.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.opengl.GLES20.GL_CLAMP_TO_EDGE
import android.opengl.GLES20.GL_LINEAR
import glprogram.GlStickerProgram
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlin.math.sqrt
import ly.img.android.opengl.canvas.GlLayerCanvas
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.ReadableTexture
import ly.img.android.pesdk.backend.layer.base.BaseLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsListener
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.ReadableRequest
import ly.img.android.pesdk.ui.layer.EdgeFrameLayer
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils2
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TouchEvent
import ly.img.android.pesdk.utils.TransformedVector
import snapping.StickerTouchSnapper

/**
 * Every geometry query rebuilds the sprite placement from settings (x, y, clamped size, rotation)
 * together with the current matrix and visibleRect, so placement lives in the settings and not in
 * this object.
 */
open class ImageStickerRenderer(
    stateHandler: StateHandler,
    protected val settings: ImageStickerLayerSettings
) : BaseLayer(stateHandler), SettingsListener {

    /**
     * These three are created in glSetup; loadBitmapCache checks that glTexture is initialized so
     * that a load requested before GL setup returns false instead of throwing.
     */
    protected lateinit var glTexture: GlTexture
    protected lateinit var glLayerRect: GlLayerCanvas
    protected lateinit var glProgramSticker: GlStickerProgram

    /**
     * Set by reloadBitmapCache when a load is already running. It is read and cleared by
     * postTouchTask on the main thread after the loader finishes.
     */
    @Volatile
    protected var pendingReload: Boolean = false
    /**
     * Set to true in loadBitmapCache before the loader starts and cleared in finishLoading; while
     * it is true, async load requests are refused and reload requests are deferred.
     */
    protected var isLoading = false
    /**
     * True only after the loader has drawn a bitmap into the texture canvas. glSetup and onRebound
     * reset it, and onDrawLayer resets it when the texture is no longer alive.
     */
    protected var bitmapReady = false
    /**
     * The source's pixel size, set by setImageSize during loading; it stays 0 until the first
     * load, which is why obtainSpriteRect raises it to at least 1.
     */
    protected open var imageWidth = 0
    protected open var imageHeight = 0
    /**
     * Set on touch down when the touch hits an edge handle of the frame; pivotX/pivotY then pin
     * the gesture pivot to the sprite centre for every following move.
     */
    protected var edgeTouched = false
    protected var pivotX = 0f
    protected var pivotY = 0f

    protected open val threadName = "StickerRenderer" + System.identityHashCode(this)
    /**
     * spriteVector holds the placement at gesture start; touchVector is rebuilt from it on each
     * move.
     */
    protected val spriteVector = TransformedVector()
    protected val touchVector = TransformedVector()
    /**
     * Pixel area of the last load request; -1 means no valid cache, which disables the skip test
     * in loadBitmapCache.
     */
    private var lastCacheKey = -1L
    protected var currentCacheKey = -1L
    /**
     * Upper bound for the requested area: the raster pixel count of the source, or unlimited for
     * vector sources, so a load never asks for more pixels than a raster source has.
     */
    protected var maxSourceArea = Long.MAX_VALUE
    protected val visibleRect = Rect()

    protected open val loaderThread: ThreadUtils.NamedTask = BitmapLoader()
    /**
     * Built from the companion values when the instance is created, so changing those values later
     * only affects renderers created afterwards.
     */
    protected open val snapper = StickerTouchSnapper(maxScale,
            scaleSnapThreshold,
            moveSnapThreshold,
            rotateSnapThreshold,
            sizeSnapThreshold,
            snapCenterEnabled,
            snapEdgeEnabled,
            defaultRotationSnapAngles
    )
    /**
     * Runs after each load on the main thread: it applies a pending initial placement, then starts
     * a reload that was requested while the loader was busy.
     */
    protected val postTouchTask: ThreadUtils.MainThreadTask = object : ThreadUtils.MainThreadTask() {
        override fun run() {
            updateSettingsFromSprite()

            // Reload the bitmap if a reload was requested while it was loading.
            if (pendingReload) {
                pendingReload = false
                reloadBitmapCache()
            }
        }
    }

    /**
     * Tries an async load and, until the bitmap is ready, reposts itself and requests a render;
     * repeated runs are cheap because loadBitmapCache refuses to start while isLoading is set.
     */
    private val cacheLoadTask: ThreadUtils.MainThreadTask = object : ThreadUtils.MainThreadTask() {
        override fun run() {
            loadBitmapCacheAsync()
            if (!bitmapReady) {
                ThreadUtils.postToMainThread(this)
                requestRender()
            }
        }
    }

    private val uiLayer = EdgeFrameLayer()

    /**
     * Rendering depends on live settings and on an asynchronously filled texture, so the layer
     * output is never cached.
     */
    override fun isCacheable() = false

    init {
        setChanged(true)
        val filterPaint = Paint()
        filterPaint.alpha = 255
        filterPaint.isFilterBitmap = true
        filterPaint.isAntiAlias = true
        // updateSettingsFromSprite returns early while the view has no width or no bitmap is
        // loaded; in that case postTouchTask repeats the call after loading.
        object : ThreadUtils.MainThreadTask() {
            override fun run() {
                updateSettingsFromSprite()
            }
        }.runAsync()
        requestRender()
    }

    /**
     * Position, colour and edit-mode events only need a redraw. A reverted state or a new config
     * can change the asset, so the cache is reloaded; for CONFIG the source is invalidated first.
     */
    override fun onSettingsChanged(event: String) {
        // Render if something on the settings has changed.
        when (event) {
            "ImageStickerLayerSettings.COLOR_FILTER" -> requestRender()
            "ImageStickerLayerSettings.PLACEMENT_INVALID", "ImageStickerLayerSettings.POSITION", "ImageStickerLayerSettings.EDIT_MODE" -> requestRender()
            "ImageStickerLayerSettings.STATE_REVERTED" -> {
                reloadBitmapCache()
                requestRender()
            }
            "ImageStickerLayerSettings.CONFIG" -> {
                val sticker = settings.stickerConfig

                // ToDo Check if needed.
                sticker.source.invalidate()
                reloadBitmapCache()
            }
        }
    }

    /**
     * The visible size feeds every TransformedVector conversion; while it is empty,
     * computeSourceArea returns 0 and no load starts.
     */
    override fun onSizeChanged(rect: Rect) {
        visibleRect.set(rect)
    }

    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        // Registers this renderer as the settings' sprite while attached to the UI;
        // onDetachedFromUI removes it again.
        settings.onUpdateSprite(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.onDetachSprite(this)
    }

    /**
     * Clears the load state so that the next draw loads again; lastCacheKey of -1 makes sure the
     * area test cannot skip that load.
     */
    override fun onRebound() {
        super.onRebound()
        bitmapReady = false
        isLoading = false
        lastCacheKey = -1L
        requestRender()
    }

    /**
     * Every pooled object is registered on recyclerMark and released at the end. Touch down
     * records the start placement and the snapping base, touch up resets the snapper, and each
     * move recomputes the placement from the start values plus the gesture difference.
     */
    override fun onMotionEvent(event: TouchEvent) {
        val recyclerMark = RecyclerMark.obtain()

        if (settings.isSet) {
            updateUiLayer()

            // Both vectors take the current matrix and view size so they can convert between
            // relative settings values and screen coordinates.
            spriteVector.set(matrix, visibleRect.width(), visibleRect.height())
            touchVector.set(matrix, visibleRect.width(), visibleRect.height())
            val imageRect = obtainSpriteScreenBounds()
            recyclerMark.recyclables.add(imageRect)
            recyclerMark.register(imageRect)
            // Screen rectangle of the edited image; it serves both as snapping guide and as the
            // bound for the sprite centre.
            val widgetRect = showState.mapRect(matrix, MultiRect.obtainMarked(recyclerMark))

            // Store start values
            if (event.isDown) {
                spriteVector.setPlacement(settings.getX(), settings.getY(), settings.getClampedStickerSize(), settings.getRotation())

                val typedTouchedHandle = uiLayer.getEdgeUIElement(event.screenEvent.getPosition(0))
                // Dragging an edge handle pivots the gesture on the sprite centre, so a single
                // finger rotates and scales around the centre instead of around the finger.
                edgeTouched = typedTouchedHandle is EdgeUIElement

                if (edgeTouched) {
                    pivotX = spriteVector.destinationPositionX
                    pivotY = spriteVector.destinationPositionY
                    event.screenEvent.setPivot(pivotX, pivotY)
                }

                val transformDiff = event.screenEvent.obtainTransformDifference()
                recyclerMark.recyclables.add(transformDiff)
                recyclerMark.register(transformDiff)

                val startAngle = transformDiff.angle
                // The snapper may adjust the start position and rotation; reset then clears its
                // snap state before the new gesture begins.
                spriteVector.setDestination(snapper.getStartX(spriteVector.destinationPositionX, widgetRect, imageRect),
                        snapper.getStartY(spriteVector.destinationPositionY, widgetRect, imageRect),
                        rotation = snapper.getStartRotation(spriteVector.destinationRotation, startAngle))
                snapper.reset()
            } else if (event.isUp) {
                snapper.reset()
            } else {
                if (edgeTouched) {
                    event.screenEvent.setPivot(pivotX, pivotY)
                }
                // Each move starts again from the down-time placement, so the transform difference
                // is applied to the gesture start and not to the previous move's result.
                touchVector.setDestination(spriteVector.destinationPositionX, spriteVector.destinationPositionY,
                        spriteVector.destinationScale, spriteVector.destinationRotation)

                val transformDiff = event.screenEvent.obtainTransformDifference()
                recyclerMark.recyclables.add(transformDiff)
                recyclerMark.register(transformDiff)

                touchVector.moveDestinationBy(transformDiff.dx, transformDiff.dy)
                touchVector.destinationRotation += transformDiff.degrees
                touchVector.destinationScale *= transformDiff.scale

                // The last argument is true when two or more pointers or an edge handle drive the
                // gesture.
                touchVector.destinationRotation = snapper.getRotation(touchVector.destinationRotation,
                        transformDiff.angle, event.pointerCount > 1 || edgeTouched)
                touchVector.setDestinationPosition(snapper.getX(touchVector.destinationPositionX, widgetRect, imageRect),
                        snapper.getY(touchVector.destinationPositionY, widgetRect, imageRect))

                // Check position state.
                touchVector.setDestinationPosition(MathUtils2.clamp(touchVector.destinationPositionX, widgetRect.getLeft(), widgetRect.getRight()),
                        MathUtils2.clamp(touchVector.destinationPositionY, widgetRect.getTop(), widgetRect.getBottom()))

                // Stored as relative values so that the placement is independent of view size and
                // zoom.
                settings.setPlacement(touchVector.relativeX, touchVector.relativeY, touchVector.sourceRotation, touchVector.relativeSize)

                if (snapper.hasSnapped()) {
                    // After a snap, the start placement is shifted by the snap offset so that
                    // later moves are built on the snapped base.
                    spriteVector.moveDestinationBy(snapper.snappedDx, snapper.snappedDy)
                }
            }
        }
        recyclerMark.recycle()
        requestRender()
    }

    /**
     * Returns whether the tap hit the sprite; a hit also cycles to the next config and reloads the
     * bitmap when config switching is enabled and more than one config exists.
     */
    override fun doRespondOnClick(event: TouchEvent) = isTouchInside(event).also {
        if (it && settings.configSwitchEnabled && settings.hasMultipleConfigs()) {
            settings.nextConfig()
            reloadBitmapCache()
        }
    }

    /**
     * Aligns the edge frame with the sprite: pivot at the sprite's source position, sprite
     * rotation, and the unrotated sprite size.
     */
    protected fun updateUiLayer() {
        val vector = TransformedVector.obtain()

        // UI Matrix
        vector.set(matrix, visibleRect.width(), visibleRect.height())
        vector.setPlacement(settings.getX(),
                settings.getY(),
                settings.getClampedStickerSize(),
                settings.getRotation()
        )

        uiLayer.setWidgetMatrix(matrix)
        uiLayer.setPivot(vector.sourcePositionX, vector.sourcePositionY)
        uiLayer.setRotation(vector.sourceRotation)
        val imageRectUnrotated = obtainSpriteRect(matrix)
        uiLayer.setSize(imageRectUnrotated.width(), imageRectUnrotated.height())
        imageRectUnrotated.recycle()

        vector.recycle()
    }

    /**
     * Draws the snapping guides first, using the unrotated and rotated sprite bounds, then the
     * edge frame on top.
     */
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (!settings.isSet) {
            return
        }
        val recyclerMark = RecyclerMark.obtain()
        val snapper = this.snapper

        val imageRect = obtainSpriteScreenBounds(false)
        recyclerMark.recyclables.add(imageRect)
        recyclerMark.register(imageRect)

        val spriteVector = obtainSpriteVector(matrix)
        recyclerMark.recyclables.add(spriteVector)
        recyclerMark.register(spriteVector)

        val imageRectRotated = obtainSpriteScreenBounds(true)
        recyclerMark.recyclables.add(imageRectRotated)
        recyclerMark.register(imageRectRotated)

        val widgetRect = showState.mapRect(matrix, MultiRect.obtainMarked(recyclerMark))
        snapper.draw(canvas, spriteVector, imageRect, imageRectRotated, widgetRect)

        recyclerMark.recycle()
        updateUiLayer()
        uiLayer.draw(canvas)
    }

    /**
     * The texture starts at 1x1 and is resized by the loader. On the GL thread the load runs
     * synchronously and its result is returned; otherwise an async reload is queued and setup
     * reports success.
     */
    override fun glSetup(): Boolean {
        bitmapReady = false
        isLoading = false
        lastCacheKey = -1L
        glLayerRect = GlLayerCanvas()
        glTexture = GlCanvasTexture(1, 1)
        glTexture.setFilterParams(GL_LINEAR, GL_CLAMP_TO_EDGE)

        glProgramSticker = GlStickerProgram()
        glProgramSticker.blend = true
        val result = if (glThread) {
            resetBitmapCacheSync()
        } else {
            reloadBitmapCache()
            true
        }
        return result
    }

    override fun onDrawLayer(requested: ReadableRequest) {
        // Outside preview, such as an export, the texture is loaded synchronously at the area the
        // sprite covers under the requested transformation. If it is still not ready, resources
        // are released and nothing is drawn; preview instead queues an async load.
        if (!bitmapReady) {
            if (!requested.isPreviewMode()) {
                val widgetSize = obtainSpriteRect(requested.transformation)
                loadBitmapCacheSync((widgetSize.width() * widgetSize.height()).roundToLong())
                widgetSize.recycle()
            }
            if (!bitmapReady) {
                release()
                if (requested.isPreviewMode()) {
                    cacheLoadTask.runAsync()
                }
                return
            }
        }

        val virtualMatrix = requested.transformation
        val virtualSize = requested.region

        // Create transformations
        val spriteMatrix = obtainSpriteMatrix()
        // Maps sprite-local coordinates into the requested output space.
        spriteMatrix.postConcat(virtualMatrix)

        val imageRect = obtainSpriteRect(virtualMatrix)
        glLayerRect.setPosition(imageRect, spriteMatrix, virtualSize)

        val widgetRect = showState.mapRect(requested.transformation, MultiRect.obtain())
        glLayerRect.setRotation(imageRect, spriteMatrix, widgetRect)
        spriteMatrix.recycle()

        // Widget centre and size as fractions of the requested region: a region 1000 wide with the
        // widget centred at 500 and 800 wide gives 0.5 and 0.8.
        val portionStretch = widgetRect.centerX() / virtualSize.width()
        val portionStretchY = widgetRect.centerY() / virtualSize.height()
        val portionScale = widgetRect.width() / virtualSize.width()
        val portionScaleY = widgetRect.height() / virtualSize.height()
        val aspectRatio = virtualSize.aspectRatio.toFloat()
        imageRect.recycle()
        widgetRect.recycle()

        // A second synchronous load outside preview; loadBitmapCache skips it when the area has
        // not changed beyond its threshold.
        if (!requested.isPreviewMode()) {
            val widgetSize = obtainSpriteRect(virtualMatrix)
            loadBitmapCacheSync((widgetSize.width() * widgetSize.height()).roundToLong())
            widgetSize.recycle()
        }
        // If the texture is no longer alive, resources are released and bitmapReady is cleared so
        // the next draw reloads.
        if ((glTexture as? ReadableTexture)?.isAlive() == false) {
            // The texture was disposed somehow.
            release()
            bitmapReady = false
        } else {
            glProgramSticker.use(glTexture.shaderType)
            glLayerRect.setProgram(glProgramSticker)
            glProgramSticker.texture = glTexture
            glProgramSticker.colorMatrix = settings.getColorMatrix()
            glProgramSticker.backgroundColor = backgroundColor
            glProgramSticker.aspectRatio = aspectRatio

            glProgramSticker.setTransformation(portionStretch, portionStretchY,
                    portionScale, portionScaleY
            )

            glLayerRect.renderBounds()
            glLayerRect.afterDraw()
        }

        // Preview keeps requesting async loads so the texture resolution follows the current zoom.
        if (requested.isPreviewMode()) {
            cacheLoadTask.runAsync()
        }
    }

    /**
     * Places the sprite on first use once the view has a size and the bitmap is ready.
     */
    protected fun updateSettingsFromSprite() {
        if (visibleRect.width() == 0) {
            return
        }
        if (bitmapReady) {
            if (!settings.hasInitialPosition()) {
                val vector = obtainSpriteVector(matrix)

                val imageScreenRect = showState.mapRect(matrix, MultiRect.obtain())
                // Initial placement: centred on the image at size 0.75 of its shorter side,
                // unrotated. A 1000x600 image rect gives size 450.
                vector.setDestination(
                        imageScreenRect.centerX(),
                        imageScreenRect.centerY(),
                        Math.min(imageScreenRect.width(), imageScreenRect.height()) * 0.75f,
                        0f)
                imageScreenRect.recycle()

                settings.setPlacement(vector.relativeX, vector.relativeY, vector.sourceRotation, vector.relativeSize)
                vector.recycle()

                val transformSettings = getStateHandler()[TransformSettings::class.java]
                if (transformSettings.doesAutoInit()) {
                    settings.resetZoomScale()
                }
            }
            requestRender()
        }
    }

    protected open fun loadBitmapCache(size: Long, sync: Boolean): Boolean {
        if (size == 0L) {
            return false
        }
        if (!::glTexture.isInitialized) return false
        if (isLoading && !sync) {
            return false
        }
        // The requested area clamped between the companion's maxBitmapPixels and maxSourceArea.
        val maxBitmapPixels = MathUtils2.clamp(size, ImageStickerRenderer.maxBitmapPixels, maxSourceArea)
        val areaDiff = ((glTexture.width + 2L) * (glTexture.height + 2L) - glTexture.width * glTexture.height)
            .coerceAtLeast(ImageStickerRenderer.maxBitmapPixels)
        // Returns true only when a load was started. The skip threshold is one pixel border around
        // the texture, but at least maxBitmapPixels: a 512x512 texture gives 514*514-512*512 =
        // 2052, raised to 16384, so a new key of 110000 after 100000 is skipped.
        if (bitmapReady && lastCacheKey >= 0 && Math.abs(maxBitmapPixels - lastCacheKey) < areaDiff) {
            return false
        }
        // These are set before the loader starts because BitmapLoader reads currentCacheKey as its
        // target area, and lastCacheKey is the base for the next skip test.
        isLoading = true
        currentCacheKey = maxBitmapPixels
        lastCacheKey = maxBitmapPixels

        // A sync load runs on the calling thread; an async one runs on the loader's named thread.
        if (sync) {
            loaderThread.run()
        } else {
            loaderThread.startAsync()
        }
        return true
    }

    protected open fun loadBitmapCacheAsync(size: Long = computeSourceArea()): Boolean =
        loadBitmapCache(size, false)


    protected open fun loadBitmapCacheSync(size: Long = computeSourceArea()): Boolean =
        loadBitmapCache(size, true)


    /**
     * On-screen area in pixels of the sprite under the current matrix, rounded; 0 while the view
     * is empty, which makes loadBitmapCache refuse to load.
     */
    private fun computeSourceArea(): Long {
        if (visibleRect.width() > 0 && visibleRect.height() > 0) {
            val imageRect = obtainSpriteRect(matrix)
            val result = (imageRect.width() * imageRect.height()).roundToLong()
            imageRect.recycle()
            return result
        }
        return 0L
    }

    /**
     * Clears the key and the loading flag so this load can be neither skipped nor refused.
     */
    protected open fun resetBitmapCacheSync(): Boolean {
        lastCacheKey = -1L
        isLoading = false
        return loadBitmapCacheSync()
    }

    /**
     * While a load runs, only pendingReload is set; postTouchTask starts the reload after that
     * load finishes.
     */
    protected open fun reloadBitmapCache() {
        if (isLoading) {
            pendingReload = true
            return
        }
        // Bitmap is not currently loading. Invalidate the memory key.
        lastCacheKey = -1L
        isLoading = false
        loadBitmapCacheAsync()
    }

    /**
     * Also stores the aspect ratio in the settings and requests a redraw.
     */
    protected fun setImageSize(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
        settings.serializeAspect = width.toDouble() / height

        requestRender()
    }

    /**
     * The image size fitted to the sprite's source scale, centred on the origin so that the sprite
     * matrix can place it; each dimension is at least 1. The caller must recycle the result.
     */
    protected fun obtainSpriteRect(transformation: Transformation): MultiRect {
        val vector = obtainSpriteVector(transformation)
        val size = MultiRect.obtainFitted(imageWidth.toDouble().coerceAtLeast(1.0),
                imageHeight.toDouble().coerceAtLeast(1.0), vector.sourceScale, vector.sourceScale)
        size.offset(-size.centerX(), -size.centerY())
        vector.recycle()
        return size
    }

    /**
     * Built in source coordinates: translate to the sprite position, mirror horizontally if set,
     * then rotate, so the rotation applies to the mirrored image.
     */
    protected fun obtainSpriteMatrix(): Transformation {
        return obtainSpriteVector(null).let {
            val matrix = Transformation.obtain()
            matrix.postTranslate(it.sourcePositionX, it.sourcePositionY)
            if (settings.isHorizontalMirrored()) {
                matrix.postScale(-1f, 1f, it.sourcePositionX, it.sourcePositionY)
            }
            matrix.postRotate(it.sourceRotation, it.sourcePositionX, it.sourcePositionY)
            it.recycle()
            matrix
        }
    }

    /**
     * Pooled; the caller must recycle the vector.
     */
    protected fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
        val vector = TransformedVector.obtain()
        vector.set(transformation, visibleRect.width(), visibleRect.height())
        vector.setPlacement(settings.getX(),
                settings.getY(),
                settings.getClampedStickerSize(),
                settings.getRotation()
        )
        return vector
    }

    /**
     * Maps the touch into sprite-local space with the inverted sprite matrix and tests it against
     * the sprite rect grown by virtualScale * 10 as a touch tolerance.
     */
    protected fun isTouchInside(event: TouchEvent): Boolean {
        val spriteMatrix = obtainSpriteMatrix()
        val transPoint = spriteMatrix.getInvertedTransP()
        val position = event.getPosition(0)
        transPoint.mapPoints(position)
        transPoint.recycle()
        spriteMatrix.recycle()
        val spriteImageBounds = obtainSpriteRect(matrix)
        spriteImageBounds.inflate(virtualScale * 10)
        val result =
            spriteImageBounds.contains(position[0], position[1])
        spriteImageBounds.recycle()
        return result
    }

    /**
     * Sprite bounds in screen coordinates. With rotation, mapRect returns the axis-aligned box
     * around the rotated rect. Caller recycles.
     */
    protected fun obtainSpriteScreenBounds(applyRotation: Boolean = true): MultiRect {
        val vector = obtainSpriteVector(matrix)
        val size = MultiRect.obtainFitted(imageWidth.toDouble(), imageHeight.toDouble(), vector.destinationScale, vector.destinationScale)
        size.offset(-size.centerX(), -size.centerY())
        val imageMatrix = Transformation.obtain()
        imageMatrix.postTranslate(vector.destinationPositionX, vector.destinationPositionY)
        if (settings.isHorizontalMirrored()) {
            imageMatrix.postScale(-1f, 1f, vector.destinationPositionX, vector.destinationPositionY)
        }
        if (applyRotation) {
            imageMatrix.postRotate(vector.destinationRotation, vector.destinationPositionX, vector.destinationPositionY)
        }
        imageMatrix.mapRect(size)
        imageMatrix.recycle()
        vector.recycle()
        return size
    }

    /**
     * run holds both the object monitor and a ReentrantLock, so sync and async loads of one
     * renderer do not overlap.
     */
    protected inner class BitmapLoader : ThreadUtils.NamedTask(threadName) {
        private var stickerAsset: ImageStickerAsset? = null

        private val paint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = true
        }

        @Synchronized
        fun loadBitmap() {
            // The target pixel count, at least the companion minimum.
            val maxBitmapPixels = currentCacheKey.coerceAtLeast(ImageStickerRenderer.maxBitmapPixels)
            val asset = stickerAsset
            if (asset != null) {
                val source = asset.source
                source.setContext(getStateHandler().context)
                val size = source.size
                val width = size.width
                val height = size.height
                setImageSize(width, height)
                // Vector sources can be rasterized at any size, so they set no upper area limit.
                maxSourceArea = if (source.isVector) Long.MAX_VALUE else ceil((width * height).toDouble()).toLong()

                // Tile dimensions keep the source aspect at the target area, each capped at 2048:
                // an area of 1,000,000 with aspect 2 gives 1414 x 707.
                val aspectRatio = width.toDouble() / height
                val tileX = sqrt(
                    maxBitmapPixels.toDouble() * aspectRatio
                ).toInt().coerceAtMost(2048)
                val tileY = sqrt(
                    maxBitmapPixels.toDouble() / aspectRatio
                ).toInt().coerceAtMost(2048)
                val bitmap = source.getBitmap(tileX, tileY, true)
                if (bitmap != null) {
                    var renderSuccess = false
                    val canvasTexture = glTexture as GlCanvasTexture
                    canvasTexture.setTextureSize(tileX, tileY)
                    canvasTexture.openCanvas()?.let {
                        try {
                            // The texture is cleared before drawing because it can still hold the
                            // previous bitmap; closeCanvas runs even if drawing throws.
                            it.drawColor(0, PorterDuff.Mode.CLEAR)
                            val bitmapRect = MultiRect.obtainWithInts(0, 0, tileX, tileY)
                            it.drawBitmap(bitmap, null, bitmapRect, paint)
                            bitmapRect.recycle()
                            bitmap.recycle()
                        } finally {
                            canvasTexture.closeCanvas()
                        }
                        renderSuccess = true
                    }
                    // A null canvas means nothing was drawn, so resources are released and
                    // bitmapReady becomes false.
                    if (!renderSuccess) {
                        release()
                    }
                    bitmapReady = renderSuccess
                    return
                }
                // No bitmap or no asset: resources are released and bitmapReady is left as it was.
                release()
                return
            }
            release()
        }

        /**
         * Clears the loading flag before posting postTouchTask, so a reload started there is not
         * deferred again.
         */
        fun finishLoading() {
            isLoading = false
            ThreadUtils.postToMainThread(postTouchTask)
            requestRender()
        }

        @Synchronized
        override fun run() {
            lock.lock()
            try {
                stickerAsset = settings.stickerConfig
                loadBitmap()
                finishLoading()
            } finally {
                lock.unlock()
            }
        }

        private val lock = ReentrantLock()
    }

    /**
     * Shared by all renderers; the snapping values are only read when a renderer creates its
     * snapper.
     */
    companion object {
        @JvmField
        var maxScale = 10f
        private var moveSnapThreshold = 0.05f
        private var scaleSnapThreshold = 0.05f
        private var rotateSnapThreshold = 0.05f
        private var sizeSnapThreshold = 0.05f
        private var snapEdgeEnabled = true
        private var snapCenterEnabled = true
        @JvmField
        var rotationSnapAngles = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        @JvmField
        var defaultRotationSnapAngles = rotationSnapAngles
        @JvmField
        var maxBitmapPixels: Long = 16384L
        /**
         * RGBA components passed to the sticker shader.
         */
        private val backgroundColor = floatArrayOf(.094117647f, .094117647f, .094117647f, 1f)
    }
}

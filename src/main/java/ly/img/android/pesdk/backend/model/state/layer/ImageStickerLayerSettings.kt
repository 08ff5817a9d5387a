package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.layer.ImageStickerRenderer
import ly.img.android.pesdk.backend.layer.base.Layer
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ColorMatrixUtils
import ly.img.android.pesdk.utils.MathUtils

open class ImageStickerLayerSettings : SpriteLayerSettings {

    /**
     * Color matrix that is applied before the default color matrix operations
     */
    private var preColorMatrix: ColorMatrix? = null

    /**
     * Color matrix that is applied after the default color matrix operations
     */
    private var postColorMatrix: ColorMatrix? = null

    /**
     * Sets the opacity of the sticker layer.
     */
    fun setOpacity(opacity: Float) {
        opacityValue = opacity
        updateColorMatrix()
    }

    /**
     * @return the current opacity of the sticker layer.
     */
    fun getOpacity(): Float = opacityValue

    /**
     * Gets the current normalized horizontal position of the element.
     */
    open fun getX(): Double {
        return normalizedX
    }

    /**
     * Gets the current normalized vertical position of the element.
     */
    open fun getY(): Double {
        return normalizedY
    }

    /**
     * Get sticker sizing value.
     *
     * **Attention:** This size is adapted to serialization aspect.
     * If you want a clamped, non adapted size of the sticker use [getClampedStickerSize].
     */
    fun getAdjustedStickerSize(): Double {
        // Shrinks the size for wide serialization aspects, e.g. size 0.75 with aspect 2 gives
        // 0.375; at aspect 1 or below the raw value is returned.
        return if (serializeAspect >= 1) stickerSizeValue / serializeAspect else stickerSizeValue
    }

    /**
     * Get non adapted sticker sizing size value.
     *
     * **Attention:** This size is not adapted to serialization aspect.
     * If you want a clamped size of the sticker use [getClampedStickerSize].
     */
    fun getScaledStickerSize(): Double {
        // Shrinks the size for narrow aspects, e.g. size 0.75 with aspect 0.5 gives 0.375; at
        // aspect 1 or above the raw value is returned.
        return if (serializeAspect < 1) stickerSizeValue * serializeAspect else stickerSizeValue
    }

    /**
     * Gets the sticker size clamped to [minStickerSize] and [maxStickerSize].
     */
    fun getClampedStickerSize(): Double {
        return MathUtils.clamp(stickerSizeValue, minStickerSize, maxStickerSize)
    }

    /**
     * Gets the current rotation of the element in degrees.
     */
    open fun getRotation(): Float {
        return stickerRotationValue
    }

    /**
     * The [ImageStickerAsset] that represents this sticker.
     * For a [MultiImageStickerAsset] the getter returns the currently selected variant.
     */
    open var stickerConfig: ImageStickerAsset
        get() {
            val currentAsset = stickerConfigValue
            if (currentAsset is MultiImageStickerAsset) {
                // If the asset is a instance of [MultiImageStickerAsset] try to get the current selected variant
                currentAsset.getVariant(variant)?.let { return it }
            }
            return stickerConfigValue!!
        }
        set(rawValue) {
            // Resolve first: a raw asset registered as a variant of a MultiImageStickerAsset is
            // swapped for that asset, and resolveStickerAsset sets variant to the matching index
            // before the modulo below.
            val value = resolveStickerAsset(rawValue)
            // Switching between a GIF and a non GIF sticker needs another layer implementation
            val layerTypeChanges = if (stickerConfigValue != null) {
                val isGif = value.source.imageFormat == ImageFileFormat.GIF
                val wasGif = stickerConfigValue?.source?.imageFormat == ImageFileFormat.GIF
                isGif != wasGif
            } else {
                false
            }
            if (layerTypeChanges) {
                prepareLayerRecreation()
                // The lock is held from release until the new asset is stored, so no layer work
                // runs against a half-switched config.
                layerLock.lock()
                releaseLayer()
            }
            stickerConfigValue = value
            variantCount = value.variantCount
            // Keeps variant in range for the new asset, e.g. variant 3 with 2 variants becomes 1;
            // variantCount must be at least 1.
            variant = variant % value.variantCount
            if (layerTypeChanges) {
                layerLock.unlock()
                finishLayerRecreation()
            }
            dispatchEvent("ImageStickerLayerSettings.CONFIG")
        }

    private var variantCount: Int = 1

    /**
     * Check if this sticker has more than one variant.
     */
    fun hasMultipleConfigs(): Boolean {
        return variantCount > 1
    }

    /**
     * Selects the next variant of the sticker.
     */
    fun nextConfig() {
        // Wraps to 0 after the last variant; with a single variant it stays 0.
        variant = (variant + 1) % variantCount
        dispatchEvent("ImageStickerLayerSettings.CONFIG")
    }

    /**
     * Gets a [ColorMatrix] that represents the color adjustment of the current Sticker.
     */
    open fun getColorMatrix(): ColorMatrix {
        return colorMatrixValue
    }

    /**
     * Indicates if the sticker is currently mirrored horizontally.
     */
    open fun isHorizontalMirrored(): Boolean {
        return horizontalMirrored
    }

    /**
     * Gets the current saturation of the sticker.
     */
    fun getSaturation(): Float {
        return saturationValue
    }

    /**
     * Changes the current saturation of the sticker.
     *
     * @param saturation the new saturation
     */
    fun setSaturation(saturation: Float) {
        saturationValue = saturation
        updateColorMatrix()
    }

    /**
     * Gets the current brightness of the sticker.
     */
    fun getBrightness(): Float {
        return brightnessValue
    }

    /**
     * Changes the current brightness of the sticker.
     *
     * @param brightness the new brightness
     */
    fun setBrightness(brightness: Float) {
        brightnessValue = brightness
        updateColorMatrix()
    }

    /**
     * Gets the current contrast of the sticker.
     */
    fun getContrast(): Float {
        return contrastValue
    }

    /**
     * Changes the current contrast of the sticker.
     *
     * @param contrast the new contrast
     */
    fun setContrast(contrast: Float) {
        contrastValue = contrast
        updateColorMatrix()
    }

    /**
     * Gets the current color tint mode.
     * SOLID if a solid color is set, COLORIZED if a colorize color is set, otherwise NONE.
     */
    fun getTintMode(): TintMode {
        when {
            // A color value of 0 counts as unset, so fully transparent black can't be chosen as a
            // tint.
            tintColorValue != 0 -> return TintMode.SOLID
            inkColorValue != 0 -> return TintMode.COLORIZED
        }
        return TintMode.NONE
    }

    /**
     * Sets a solid tint color and updates the color matrix.
     *
     * @param color the color to set
     */
    fun setSolidColor(color: Int) {
        tintColorValue = color
        // Solid and colorize tints are exclusive; setting one clears the other.
        inkColorValue = 0
        dispatchEvent("ImageStickerLayerSettings.SOLID_COLOR")
        dispatchEvent("ImageStickerLayerSettings.SOLID_COLOR")
        updateColorMatrix()
    }

    /**
     * Sets a colorize color and updates the color matrix.
     *
     * @param color the color to set
     */
    fun setColorizeColor(color: Int) {
        inkColorValue = color
        // Clears the solid tint, which would otherwise take precedence in updateColorMatrix.
        tintColorValue = 0
        dispatchEvent("ImageStickerLayerSettings.COLORIZE_COLOR")
        dispatchEvent("ImageStickerLayerSettings.COLORIZE_COLOR")
        updateColorMatrix()
    }

    /**
     * Returns whether the layer has a valid initial position set.
     */
    fun hasInitialPosition(): Boolean {
        return hasInitialPosition
    }

    override fun createLayer(): Layer {
        var asset = stickerConfigValue
        asset = if (asset != null) resolveStickerAsset(asset) else null
        // AssetConfig may now hold a MultiImageStickerAsset for this tag; assigning through the
        // setter stores it and dispatches CONFIG.
        if (asset != null && asset != stickerConfigValue) {
            stickerConfig = asset
        }
        // Animated rendering is loaded by reflection and only for VESDK; without the class the
        // sticker falls back to the static renderer below.
        if (stickerConfig.source.imageFormat == ImageFileFormat.GIF
                && getProduct() == IMGLYProduct.VESDK) {
            try {
                val layerClass = Class.forName("ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer")
                return layerClass.getConstructor(StateHandler::class.java, ImageStickerLayerSettings::class.java)
                        .newInstance(getStateHandler()!!, this) as Layer
            } catch (ignore: ClassNotFoundException) {
                Log.w("EditorSdk",
                        "We have detected a GIF sticker but the module "
                                + "`backend:sticker-animated` is not included, the sticker will be displayed without animation.")
            }
        }
        return ImageStickerRenderer(getStateHandler()!!, this)
    }

    constructor(stickerConfig: ImageStickerAsset) {
        // Stored unresolved; createLayer resolves it against AssetConfig.
        stickerConfigValue = stickerConfig
        variantCount = stickerConfig.variantCount
    }

    /**
     * Replaces [stickerConfig] with the [MultiImageStickerAsset] registered under its tag,
     * if that asset contains a variant with the same versioned id, and selects that variant.
     */
    private fun resolveStickerAsset(stickerConfig: ImageStickerAsset): ImageStickerAsset {
        // Side effect: on a match this changes variant. Without a tag, or without a matching
        // variant, the asset is returned unchanged.
        stickerConfig.tag?.let { nameSpace ->
            val assetConfig = getStateHandler()[AssetConfig::class]
            val defaultAsset = assetConfig.findAsset(ImageStickerAsset::class.java, nameSpace)
            if (defaultAsset is MultiImageStickerAsset) {
                for (i in 0 until defaultAsset.variantCount) {
                    if (defaultAsset.getVariant(i).versionedId == stickerConfig.versionedId) {
                        variant = i
                        return defaultAsset
                    }
                }
            }
        }
        return stickerConfig
    }

    override fun isFeatureEnabled(): Boolean {
        return hasFeature(Feature.STICKER)
    }

    override fun getLayerOrder(): Int? {
        return 4
    }

    override fun flipVertical(): ImageStickerLayerSettings {
        // Rotating 180 degrees and mirroring horizontally equals a vertical flip, e.g. 270 becomes
        // 90. Kotlin's % keeps the sign, so -270 becomes -90.
        stickerRotationValue = (stickerRotationValue + 180) % 360
        horizontalMirrored = !isHorizontalMirrored()
        dispatchEvent("ImageStickerLayerSettings.FLIP_VERTICAL")
        dispatchEvent("ImageStickerLayerSettings.PLACEMENT_INVALID")
        return this
    }

    override fun setRotation(rotation: Float): ImageStickerLayerSettings {
        stickerRotationValue = rotation
        dispatchEvent("ImageStickerLayerSettings.POSITION")
        dispatchEvent("ImageStickerLayerSettings.PLACEMENT_INVALID")
        return this
    }

    override fun flipHorizontal(): ImageStickerLayerSettings {
        horizontalMirrored = !isHorizontalMirrored()
        dispatchEvent("ImageStickerLayerSettings.FLIP_HORIZONTAL")
        dispatchEvent("ImageStickerLayerSettings.PLACEMENT_INVALID")
        return this
    }

    override fun getColorizeColor(): Int {
        return inkColorValue
    }

    override fun getSolidColor(): Int {
        return tintColorValue
    }

    override fun getLayerToolId(): String {
        return "imgly_tool_sticker_options"
    }

    /**
     * This method sets the size and position of the sticker.
     *
     * @param centerX      the normalized x position.
     * @param centerY      the normalized y position.
     * @param rotation     the rotation of the sticker in degrees
     * @param normalizedSize the normalized size of the sticker.
     */
    open fun setPlacement(centerX: Double, centerY: Double,
                          rotation: Float, normalizedSize: Double): ImageStickerLayerSettings {
        normalizedX = centerX
        normalizedY = centerY
        stickerSizeValue = normalizedSize
        stickerRotationValue = rotation
        // Marks that a placement was set explicitly, which hasInitialPosition reports.
        hasInitialPosition = true
        dispatchEvent("ImageStickerLayerSettings.POSITION")
        dispatchEvent("ImageStickerLayerSettings.PLACEMENT_INVALID")
        return this
    }

    override fun getLayerScale(): Float {
        return 1.0f
    }

    override fun isPersistent(): Boolean {
        return true
    }

    override fun revertState(saveState: Settings.SaveState) {
        super.revertState(saveState)
        variantCount = stickerConfigValue?.variantCount ?: 1
        // The revert restores the color values but not the derived matrix, so the matrix is
        // rebuilt here.
        updateColorMatrix()
    }

    override fun describeContents(): Int {
        return 0
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        variantCount = stickerConfigValue?.variantCount ?: 1
        // The matrix is derived from the unparceled color values, so it is rebuilt here as well.
        updateColorMatrix()
    }

    override fun isFixedLayer(): Boolean {
        return false
    }

    /**
     * Updates the saved colorMatrix
     */
    protected fun updateColorMatrix() {
        // Rebuilt from scratch on every change, so this must be called whenever a color value
        // changes, including after revert and unparceling.
        colorMatrixValue.reset()

        // Solid tint is checked before ink, so it wins if both are non-zero; the setters clear the
        // other value, so normally only one is set.
        if (tintColorValue != 0) {
            // Override the alpha components and linear color for a solid color display
            val red = Color.red(tintColorValue).toFloat()
            val green = Color.green(tintColorValue).toFloat()
            val blue = Color.blue(tintColorValue).toFloat()
            val alpha = Color.alpha(tintColorValue).toFloat() / 255

            val overlay = ColorMatrix()
            overlay.setSaturation(0f)
            // Each RGB row has only an offset, so every pixel becomes the tint color; the alpha
            // row scales source alpha by tint alpha, e.g. tint alpha 128 keeps about half of it.
            overlay.postConcat(ColorMatrix(
                    floatArrayOf(0f, 0f, 0f, 0f, red, 0f, 0f, 0f, 0f, green, 0f, 0f, 0f, 0f, blue, 0f, 0f,
                            0f, alpha, 0f)))
            colorMatrixValue.postConcat(overlay)
        } else if (inkColorValue != 0) {
            // Grayscale the image then map it into the ink color
            val inkOverlay = ColorMatrix()
            // Grayscale first so that each channel then equals the luminance; the diagonal scales
            // it by the ink channel, e.g. gray 200 with ink (255, 0, 0) gives (200, 0, 0).
            colorMatrixValue.setSaturation(0f)

            inkOverlay.set(floatArrayOf(Color.red(inkColorValue) / 255f, 0f, 0f, 0f, 0f, 0f,
                    Color.green(inkColorValue) / 255f, 0f, 0f, 0f, 0f, 0f,
                    Color.blue(inkColorValue) / 255f, 0f, 0f, 0f, 0f, 0f,
                    Color.alpha(inkColorValue) / 255f, 0f)
            )
            colorMatrixValue.postConcat(inkOverlay)
        }

        // Apply the pre color matrix if it exists.
        preColorMatrix?.let { colorMatrix ->
            colorMatrixValue.postConcat(colorMatrix)
        }

        // Filter by saturation
        colorMatrixValue.postConcat(ColorMatrixUtils.saturationMatrix(saturationValue))

        // Filter by contrast
        colorMatrixValue.postConcat(ColorMatrixUtils.contrastMatrix(contrastValue))

        // Filter by brightness
        colorMatrixValue.postConcat(ColorMatrixUtils.brightnessMatrix(brightnessValue))

        // Filter by opacity
        colorMatrixValue.postConcat(ColorMatrixUtils.opacityMatrix(opacityValue))

        // Apply the post color matrix if it exists.
        postColorMatrix?.let { colorMatrix ->
            colorMatrixValue.postConcat(colorMatrix)
        }

        dispatchEvent("ImageStickerLayerSettings.COLOR_FILTER")
    }

    enum class TintMode(val id: String) {
        NONE("none"),
        SOLID("solid"),
        COLORIZED("colorized")
    }

    // <editor-fold desc="Settings">
    private var stickerRotationValue: Float by SettingDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var normalizedX: Double by SettingDelegate(.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var normalizedY: Double by SettingDelegate(.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var stickerSizeValue: Double by SettingDelegate(.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var horizontalMirrored: Boolean by SettingDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    protected open var stickerConfigValue: ImageStickerAsset? by SettingDelegate<ImageStickerAsset?>(null, ImageStickerAsset::class.java, RevertStrategy.CLONE_REVERT, true)
    private val colorMatrixValue: ColorMatrix by SettingDelegate<ColorMatrix>(ColorMatrix(), null, RevertStrategy.PRIMITIVE, true)
    private var tintColorValue: Int by SettingDelegate(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var inkColorValue: Int by SettingDelegate(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var contrastValue: Float by SettingDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var brightnessValue: Float by SettingDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var saturationValue: Float by SettingDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var opacityValue: Float by SettingDelegate(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    private var hasInitialPosition: Boolean by SettingDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    /**
     * RevertStrategy.NONE: reverting a save state leaves this value unchanged.
     */
    var serializeAspect: Double by SettingDelegate(1.0, Double::class.javaObjectType, RevertStrategy.NONE, true)
    /**
     * Index into the variants of a MultiImageStickerAsset; 0 for single assets.
     */
    private var variant: Int by SettingDelegate(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
    // </editor-fold>

    companion object {
        // <editor-fold desc="Constants">
        /**
         * Minimal sticker size used by [getClampedStickerSize].
         */
        @JvmField
        var minStickerSize = 0.05

        /**
         * Maximal sticker size used by [getClampedStickerSize].
         */
        @JvmField
        var maxStickerSize = 2.5
        // </editor-fold>

        // <editor-fold desc="Boilerplate Code, Parcelable">
        @JvmField
        val CREATOR: Parcelable.Creator<ImageStickerLayerSettings> = object : Parcelable.Creator<ImageStickerLayerSettings> {
            override fun createFromParcel(source: Parcel): ImageStickerLayerSettings {
                return ImageStickerLayerSettings(source)
            }

            override fun newArray(size: Int): Array<ImageStickerLayerSettings?> {
                return arrayOfNulls(size)
            }
        }
        // </editor-fold>

    }
}

/*
 * Holds the stored state of one text sticker layer: position, rotation, text size, width,
 * mirroring, colors and its TextStickerConfig. Each value lives in a SettingDelegate property with
 * a default and a revert strategy. Public getters read these backing values. Setters write them
 * and then fire named property-change events, such as position, bounding box, placement invalid,
 * flips and config. Text size is clamped to the companion's min and max factors on both write and
 * read, and the width is rescaled to match. createLayer builds the TextGlLayer that renders these
 * settings through the state handler.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.MathUtils2

open class TextLayerSettings : SpriteLayerSettings {

    /**
     * The config must be set before stickerConfig is read, because its getter forces a non-null
     * value; the parcel constructor leaves restoring it to super(parcel).
     */
    constructor(stickerConfig: TextStickerConfig) {
        this.stickerConfig = stickerConfig
    }

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Reading this before any config has been assigned throws a NullPointerException from the !!
     * in the getter.
     */
    var stickerConfig: TextStickerConfig
        get() = stickerConfigValue!!
        set(value) {
            stickerConfigValue = value
        }

    /**
     * The value is clamped again on read, so a stored size outside the current factors reads
     * inside them; the factors are mutable companion vars and can change after the write.
     */
    val stickerTextSize: Double
        get() = MathUtils2.clamp(stickerTextSizeValue, minTextSizeFactor, maxTextSizeFactor)

    val stickerWidth: Double
        get() = stickerWidthValue

    override val layerType: Int?
        get() = 12

    override fun getDefaultScale(): Float = 1f

    override val isFlippable: Boolean
        get() = true

    override val isRotationLocked: Boolean
        get() = false

    override val inkColor: Int
        get() = inkColorValue

    override val tintColor: Int
        get() = tintColorValue

    open val stickerRotation: Float
        get() = stickerRotationValue

    open val stickerX: Double
        get() = stickerXValue

    open val stickerY: Double
        get() = stickerYValue

    open val isHorizontalMirrored: Boolean
        get() = horizontalMirrored

    val hasStoredPosition: Boolean
        get() = hasInitialPosition

    protected final override val isFeatureSupported: Boolean
        get() = hasFeature(Feature.TEXT)

    override fun getSettingsKey(): String {
        return "imgly_tool_text_options"
    }

    fun notifyStickerConfigChanged() {
        notifyPropertyChange("TextLayerSettings.CONFIG")
    }

    /**
     * Sets the sticker transformation.
     *
     * @param posX      x position
     * @param posY      y position
     * @param rotation  rotation in degree
     * @param textSize  text size, clamped to [minTextSizeFactor]..[maxTextSizeFactor]
     * @param textWidth width, scaled by the ratio of the clamped to the requested text size
     * @return this
     */
    fun setStickerTransform(posX: Double, posY: Double, rotation: Float, textSize: Double, textWidth: Double): TextLayerSettings {
        // Set by every transform and never cleared in this class. hasStoredPosition reports
        // this flag.
        hasInitialPosition = true

        stickerXValue = posX
        stickerYValue = posY
        stickerRotationValue = rotation
        // The check compares against the stored, already-clamped value. Requesting 2.0 twice
        // stores 1.5 both times, and each call re-fires TEXT_SIZE.
        if (stickerTextSizeValue != textSize) {
            stickerTextSizeValue = MathUtils2.clamp(textSize, minTextSizeFactor, maxTextSizeFactor)
            notifyPropertyChange("TextLayerSettings.TEXT_SIZE")
        }
        // The width scales by clamped over requested size. For textSize 2.0 and textWidth 0.8, the
        // stored size is 1.5, so the width becomes 0.8 × 0.75 = 0.6. For an unchanged size the
        // ratio is 1. A textSize of 0.0 gives a non-finite width.
        stickerWidthValue = textWidth * (stickerTextSizeValue / textSize)
        // Events fire only after every value has been written.
        notifyPropertyChange("TextLayerSettings.POSITION")
        notifyPropertyChange("TextLayerSettings.BOUNDING_BOX")
        notifyPropertyChange("TextLayerSettings.PLACEMENT_INVALID")
        return this
    }

    /**
     * Only rotation changes, so BOUNDING_BOX is not fired, unlike in setStickerTransform.
     */
    override fun setRotation(value: Float): TextLayerSettings {
        stickerRotationValue = value
        notifyPropertyChange("TextLayerSettings.POSITION")
        notifyPropertyChange("TextLayerSettings.PLACEMENT_INVALID")
        return this
    }

    /**
     * Flips the sticker on the horizontal axis.
     *
     * @return This settings object.
     */
    override fun flipHorizontal(): TextLayerSettings {
        horizontalMirrored = !isHorizontalMirrored
        notifyPropertyChange("TextLayerSettings.FLIP_HORIZONTAL")
        notifyPropertyChange("TextLayerSettings.PLACEMENT_INVALID")
        return this
    }

    /**
     * Flips the sticker on the vertical axis.
     *
     * @return This settings object.
     */
    override fun flipVertical(): TextLayerSettings {
        // Only a horizontal mirror flag is stored, so a vertical flip is expressed as a 180° turn
        // plus a horizontal mirror. For example, 270 becomes 450 % 360 = 90. A negative value
        // stays negative: -270 becomes -90.
        stickerRotationValue = (stickerRotationValue + 180) % 360
        horizontalMirrored = !isHorizontalMirrored
        notifyPropertyChange("TextLayerSettings.FLIP_VERTICAL")
        notifyPropertyChange("TextLayerSettings.PLACEMENT_INVALID")

        return this
    }

    /**
     * The width is stored as given, without the text-size rescaling or the position event of
     * setStickerTransform.
     */
    fun setStickerWidthAndNotify(stickerWidth: Double) {
        this.stickerWidthValue = stickerWidth
        notifyPropertyChange("TextLayerSettings.BOUNDING_BOX")
        notifyPropertyChange("TextLayerSettings.PLACEMENT_INVALID")
    }

    override fun createLayer(): TextGlLayer {
        // This needs stateHandler to be attached already; otherwise !! throws.
        return TextGlLayer(stateHandler!!, this)
    }

    /**
     * Color matrix of the sticker, created on first access.
     */
    open val colorMatrix: ColorMatrix
        get() {
            // The matrix is created once and stored in the delegate, so later calls return the
            // same instance. Mutating it changes the stored setting.
            if (colorMatrixValue == null) {
                colorMatrixValue = ColorMatrix()
            }
            return colorMatrixValue!!
        }

    /**
     * Arguments give the default, the boxed Java class, the revert strategy, a flag and the event
     * names. Rotation defaults to 0, and both positions default to 0.5.
     */
    private var stickerRotationValue: Float by SettingDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())

    private var stickerXValue: Double by SettingDelegate(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())
    private var stickerYValue: Double by SettingDelegate(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())

    private var stickerTextSizeValue: Double by SettingDelegate(.05, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())
    private var stickerWidthValue: Double by SettingDelegate(-1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())

    private var horizontalMirrored: Boolean by SettingDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())

    /**
     * Unlike the value fields, the config uses CLONE_REVERT and lists the CONFIG event, the same
     * name notifyStickerConfigChanged fires.
     */
    private var stickerConfigValue: TextStickerConfig? by SettingDelegate<TextStickerConfig?>(null, TextStickerConfig::class.java, RevertStrategy.CLONE_REVERT, true, *arrayOf("TextLayerSettings.CONFIG"))
    private var colorMatrixValue: ColorMatrix? by SettingDelegate<ColorMatrix?>(null, null, RevertStrategy.PRIMITIVE, true, *arrayOf())
    private var tintColorValue: Int by SettingDelegate(Color.TRANSPARENT, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())
    private var inkColorValue: Int by SettingDelegate(Color.TRANSPARENT, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())

    private var hasInitialPosition: Boolean by SettingDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextLayerSettings> {
            override fun createFromParcel(source: Parcel) = TextLayerSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<TextLayerSettings?>(size)
        }

        /**
         * Minimum factor the text size is clamped to.
         */
        @JvmField
        @Suppress("MemberVisibilityCanPrivate")
        var minTextSizeFactor = 0.05
        /**
         * Maximum factor the text size is clamped to.
         */
        @JvmField
        @Suppress("MemberVisibilityCanPrivate")
        var maxTextSizeFactor = 1.5
    }

}

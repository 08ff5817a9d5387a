// Stand-in for the IMG.LY SDK's TextDesignLayerSettings (outside code): a text laid out by a text
// design (its seed picks the design's random choices), its colour, inversion and padding, and its
// place, size, rotation and flip on the picture. Its feature is TEXT_DESIGN: without a licence that
// holds it, every change is refused.
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import android.os.Parcelable
import kotlin.random.Random
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.TextDesignLayer
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.text_design.layout.TextDesign

open class TextDesignLayerSettings : SpriteLayerSettings {

    constructor(textDesign: TextDesign) : super() {
        textDesignValue = textDesign
    }

    protected constructor(parcel: Parcel) : super(parcel)

    var textDesign: TextDesign
        get() = textDesignValue!!
        set(value) {
            textDesignValue = value
        }

    var text: String by SettingDelegate("", String::class.java, RevertStrategy.PRIMITIVE, true, "TextDesignLayerSettings.TEXT")
    var seed: Long by SettingDelegate(Random.nextLong(), Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextDesignLayerSettings.SEED")
    var color: Int by SettingDelegate(Color.WHITE, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextDesignLayerSettings.COLOR")
    var isInverted: Boolean by SettingDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextDesignLayerSettings.INVERT")
    /** Space around the text (in parts of the sprite's size). */
    var padding: Double by SettingDelegate(0.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextDesignLayerSettings.PADDING")

    var positionX: Double by SettingDelegate(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
        private set
    var positionY: Double by SettingDelegate(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
        private set
    var rotation: Float by SettingDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
        private set
    /** The sprite's size, relative to the picture's longer side. */
    var size: Double by SettingDelegate(0.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TextDesignLayerSettings.POSITION")
    var isFlipped: Boolean by SettingDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
        private set
    /** True once the sprite was placed (by the user, a saved file, or its first layout). */
    var isPositioned: Boolean by SettingDelegate(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)
        private set
    private var aspectRatio: Float by SettingDelegate(1f, Float::class.javaObjectType, RevertStrategy.NONE, true)
    private var textDesignValue: TextDesign? by SettingDelegate<TextDesign?>(null, TextDesign::class.java, RevertStrategy.PRIMITIVE, true, "TextDesignLayerSettings.CONFIG")

    /** The colour matrix the text is drawn through (identity: the text's own colour). */
    val colorFilter: ColorMatrix = ColorMatrix()

    /** Tall layouts (aspect below 1) get their size raised, so they stay readable. */
    val isSizeAdjustable: Boolean
        get() = true

    /** The size of the edit frame (the sprite's size). */
    var frameSize: Double
        get() = size
        set(value) {
            size = value
        }

    override val isFeatureSupported: Boolean
        get() = hasFeature(Feature.TEXT_DESIGN)

    override fun getSettingsKey(): String = "imgly_tool_text_design_options"

    /** Keeps the width / height of the laid out text. */
    fun updateAspectRatio(aspectRatio: Float) {
        this.aspectRatio = aspectRatio
    }

    fun setPosition(x: Double, y: Double, rotation: Float, size: Double) {
        positionX = x
        positionY = y
        this.rotation = rotation
        this.size = size
        isPositioned = true
        notifyEvent("TextDesignLayerSettings.POSITION")
        notifyEvent("TextDesignLayerSettings.PLACEMENT_INVALID")
    }

    /** The same, under the name the file reader calls. */
    fun setPlacement(x: Double, y: Double, rotation: Float, size: Double) = setPosition(x, y, rotation, size)

    /** A newly placed sprite takes over the picture's horizontal flip. */
    fun applyInitialFlip() {
        isFlipped = !isFlipped
    }

    override fun setRotation(rotation: Float): TextDesignLayerSettings {
        this.rotation = rotation
        notifyEvent("TextDesignLayerSettings.POSITION")
        notifyEvent("TextDesignLayerSettings.PLACEMENT_INVALID")
        return this
    }

    override fun flipHorizontal(): TextDesignLayerSettings {
        isFlipped = !isFlipped
        notifyEvent("TextDesignLayerSettings.POSITION")
        notifyEvent("TextDesignLayerSettings.PLACEMENT_INVALID")
        return this
    }

    /** A vertical flip is a half turn and a horizontal flip. */
    override fun flipVertical(): TextDesignLayerSettings {
        rotation = (rotation + 180) % 360
        return flipHorizontal()
    }

    override fun createLayer(): TextDesignLayer = TextDesignLayer(getStateHandler()!!, this)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignLayerSettings> {
            override fun createFromParcel(source: Parcel) = TextDesignLayerSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignLayerSettings?>(size)
        }
    }
}

package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.FocusUILayer
import ly.img.android.pesdk.backend.layer.base.LayerBase
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Holds the focus blur mode, intensity, focus position, angle and radii. Each value is kept by an
 * ImglySettings.Value delegate, and the first three carry an event name.
 */
open class FocusSettings : LayerListSettings.LayerSettings {
    enum class MODE {
        NO_FOCUS, RADIAL, MIRRORED, LINEAR, GAUSSIAN
    }

    /**
     * Returns the current selected mode
     *
     * @return returns the mode
     */
    /**
     * Set a new mode for the blur
     *
     * @param newMode holds the mode to set
     */
    var focusMode: MODE by SettingDelegate(MODE.NO_FOCUS, MODE::class.java, RevertStrategy.PRIMITIVE, true, *arrayOf("FocusSettings.MODE"))

    /**
     * Returns the currently used intensity value
     *
     * @return returns the intensity value
     */
    /**
     * Sets a new value as intensity for the blur
     *
     * @param value holds the new intensity value
     */
    var intensity: Float by SettingDelegate(0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf("FocusSettings.INTENSITY"))

    /**
     * Returns the current selected angle for the gradient and radial effect
     *
     * @return returns the angle to current selected mode
     */
    /**
     * Sets a angle vor the gradient and radial effect for the blur
     *
     * @param angle holds the angle vor the current selected mode
     */
    var focusAngle: Float by SettingDelegate(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())
        /**
         * The setter is private so the angle only changes through setFocus, together with the
         * position and radii events.
         */
        private set

    /**
     * Returns the currently used Y value of the focus position vector
     *
     * @return returns the value of the focus position vector
     */
    /**
     * Sets a new value as Y position of the focus in the blur
     *
     * @param y holds the new Y position
     */
    var focusY: Double by SettingDelegate(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())
        /**
         * The setter is private so Y only changes through setFocus.
         */
        private set

    /**
     * Returns the currently used X value of the focus position vector
     *
     * @return returns the value of the focus position vector
     */
    /**
     * Sets a new value as X position of the focus in the blur
     *
     * @param x  holds the new X position
     */
    var focusX: Double by SettingDelegate(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())
        /**
         * The setter is private so X only changes through setFocus.
         */
        private set

    /**
     * Returns the `Gradient Blur Radius` value
     *
     * @return returns the value of the blur radius
     */
    /**
     * Sets a new value as `Gradient Blur Radius`
     *
     * @param radius holds the new blur radius
     */
    private var focusInnerRadiusValue: Double by SettingDelegate(0.25, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())

    /**
     * Returns the currently used gradient value clamped in bounds where we need to create a gradient
     *
     * @return returns the value of the gradient
     */
    val clampedFocusInnerRadius: Double
        get() = focusInnerRadiusValue.coerceIn(focusEpsilon, 1.5)

    /**
     * Returns the currently used radius value clamped in bounds where we need to create a gradient
     *
     * @return returns the value of the radius
     */
    val clampedFocusOuterRadius: Double
        get() {
            // The second argument grows with intensity. With the defaults, inner 0.25 and
            // intensity 0.5 give 0.25 + 0.5 / 20 = 0.275.
            return focusOuterRadiusValue.coerceIn(clampedFocusInnerRadius + intensity / 20, 2.5)
        }

    /**
     * Returns the `Gradient` radius value
     *
     * @return returns the outer radius value
     */
    /**
     * Sets a new value as `Gradient Radius`
     *
     * @param radius holds the new gradient radius
     */
    private var focusOuterRadiusValue: Double by SettingDelegate(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())


    /**
     * Simple constructor to create the default focus settings instance
     */
    constructor() : super()

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Sets a new focus point, angle and radii for the blur.
     *
     * @param x             The X position of the focus
     * @param y             The Y position of the focus
     * @param angle         The orientation of the gradient
     * @param innerRadius   The inner size of the gradient blur
     * @param outerRadius   The outer size of the gradient blur
     * @return the given FocusSettings object
     */
    fun setFocus(
        x: Double,
        y: Double,
        angle: Float,
        innerRadius: Double,
        outerRadius: Double
    ): FocusSettings {
        focusX = x
        focusY = y
        focusAngle = angle
        focusInnerRadiusValue = innerRadius
        focusOuterRadiusValue = outerRadius
        // Both events fire only after every field is written, so listeners never see a
        // half-updated focus.
        notifyEvent("FocusSettings.POSITION")
        notifyEvent("FocusSettings.GRADIENT_RADIUS")
        return this
    }

    override fun getLayerToolId(): String? {
        return null
    }

    /**
     * This is final, so subclasses cannot change which feature flag gates focus.
     */
    final override fun isFeatureEnabled(): Boolean {
        return this.hasFeature2(Feature.FOCUS)
    }

    override fun isUiEnabled(): Boolean {
        return true
    }

    override fun getDefaultPriority(): Int? {
        return 0
    }

    override fun createLayer(): LayerBase {
        // This throws if no settings handler is attached yet.
        return FocusUILayer(this.stateHandler!!)
    }


    companion object {
        /**
         * This is shared by every instance, and it is the lower argument for the inner radius.
         */
        private var focusEpsilon = 0.01
        /**
         * Parcelable needs this field, and it rebuilds instances through the protected parcel
         * constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<FocusSettings> =
            object : Parcelable.Creator<FocusSettings> {
                override fun createFromParcel(source: Parcel): FocusSettings {
                    return FocusSettings(source)
                }

                override fun newArray(size: Int): Array<FocusSettings?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

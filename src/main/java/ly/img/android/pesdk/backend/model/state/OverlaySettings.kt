/*
 * Holds the overlay layer's state (the chosen asset, the blend mode and the blend intensity), each
 * stored through a SettingDelegate, and builds an OverlayGlLayer that is given this instance and
 * the settings handler. Code outside this class can set the intensity only through the public
 * intensity property, which clamps the value before it reaches the private delegated field.
 * Instances can be rebuilt from a Parcel through CREATOR, which calls the protected Parcel
 * constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.OverlayGlLayer
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.constant.BlendMode
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.MathUtils

open class OverlaySettings : LayerListSettings.LayerSettings {
    var overlayAsset by SettingDelegate(OverlayAsset.NONE, OverlayAsset::class.java, RevertStrategy.PRIMITIVE, true, "OverlaySettings.BACKDROP")

    override val identifierName: String?
        get() = null


    /**
     * The blend mode which is used to blend.
     *
     * @see [BlendMode]
     */
    var blendMode by SettingDelegate(BlendMode.NORMAL, BlendMode::class.java, RevertStrategy.PRIMITIVE, true, "OverlaySettings.BLEND_MODE")
    /**
     * The intensity of the blend operation.
     */
    private var overlayIntensity by SettingDelegate(0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "OverlaySettings.INTENSITY")
    /**
     * The intensity of the blend operation, kept between 0 and 1.
     */
    var intensity: Float
        get() = overlayIntensity
        set(value) {
            // Clamping here keeps every value written through intensity within 0 to 1: for
            // example, 1.4f is stored as 1f and -0.2f is stored as 0f.
            overlayIntensity = MathUtils.clamp(value, 0f, 1f)
        }

    override val maxOpacity: Float
        get() = 1f

    /**
     * Declared final so subclasses cannot replace this check, and the result depends only on what
     * hasFeature reports for Feature.OVERLAY.
     */
    final override fun isFeatureEnabled(): Boolean {
        return hasFeature(Feature.OVERLAY)
    }


    override fun getTitleResource(): Int? = EditorShowState.LAYER_OVERLAY

    /**
     * Each call builds a new layer and hands it settingsHandler together with this settings
     * instance.
     */
    override fun createLayer(): OverlayGlLayer {
        return OverlayGlLayer(settingsHandler, this)
    }

    override fun isPreviewable(): Boolean {
        return true
    }

    constructor() {}
    protected constructor(parcel: Parcel) : super(parcel) {}

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OverlaySettings> = object : Parcelable.Creator<OverlaySettings> {
            override fun createFromParcel(source: Parcel) = OverlaySettings(source)
            override fun newArray(size: Int): Array<OverlaySettings?> = arrayOfNulls(size)
        }
    }
}

/*
 * Holds the editor's color adjustment values as twelve Float properties, each backed by a
 * SettingDelegate given a start value, the boxed Float class, RevertStrategy.PRIMITIVE, a flag and
 * two name strings. resetToDefaults writes the start values back, allowsEditing gates the group on
 * the ADJUSTMENTS feature, and the Parcel constructor with CREATOR lets instances cross an Android
 * Parcel.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class ColorAdjustmentSettings : ImglySettings {


    constructor() {
    }

    /**
     * Restores state through the ImglySettings parcel constructor; it is protected, so outside
     * code rebuilds instances through CREATOR.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
    }


    /**
     * Final, so no subclass can change the rule that editing depends only on the ADJUSTMENTS
     * feature check.
     */
    final override fun allowsEditing(): Boolean {
        return hasFeature(Feature.ADJUSTMENTS)
    }

    /**
     * Assigns through each delegate in turn. The values mirror the first SettingDelegate argument
     * below (gamma 1f, all others 0f), so keep both in step when adding a property or changing a
     * start value.
     */
    fun resetToDefaults() {
        gamma = 1f
        blacks = 0f
        whites = 0f
        shadow = 0f
        clarity = 0f
        exposure = 0f
        contrast = 0f
        highlight = 0f
        sharpness = 0f
        saturation = 0f
        brightness = 0f
        temperature = 0f
    }


    /**
     * Gamma is the only property starting at 1f. javaObjectType passes java.lang.Float, the boxed
     * class, not primitive float.
     */
    var gamma: Float by SettingDelegate(
            1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.GAMMA", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )

    var blacks: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.BLACKS", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )
    var whites: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.WHITES", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )
    var shadow: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.SHADOW", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )

    var clarity: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.CLARITY", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )

    var exposure: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.EXPOSURE", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )

    var contrast: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.CONTRAST", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )
    var highlight: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.HIGHLIGHT", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )

    var sharpness: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.SHARPNESS", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )

    var saturation: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.SATURATION", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )
    var brightness: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.BRIGHTNESS", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )
    var temperature: Float by SettingDelegate(
            0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "ColorAdjustmentSettings.TEMPERATURE", "ColorAdjustmentSettings.PREVIEW_DIRTY"
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ColorAdjustmentSettings> = object : Parcelable.Creator<ColorAdjustmentSettings> {
            override fun createFromParcel(source: Parcel): ColorAdjustmentSettings = ColorAdjustmentSettings(source)

            // Returns a null-filled array of the requested size, as Parcelable.Creator expects.
            override fun newArray(size: Int): Array<ColorAdjustmentSettings?> = arrayOfNulls(size)
        }
    }
}

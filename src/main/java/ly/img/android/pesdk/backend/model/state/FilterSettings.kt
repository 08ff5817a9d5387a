package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils

/**
 * Property settings, which filter will be used and witch intensity
 *
 */
open class FilterSettings : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Editing is only allowed when the FILTER feature is available.
     */
    protected final override fun allowsEditing(): Boolean {
        return hasFeature(Feature.FILTER)
    }

    /**
     * Returns the applied filter
     *
     * @return the applied filter
     */
    fun getProperty() = filterValue

    /**
     * Returns the applied filter intensity.
     *
     * @return the intensity of the applied filter
     */
    fun getIntensity() = filterIntensity

    /**
     * Sets the applied filter.
     *
     * @param value filter to be applied
     */
    fun setProperty(value: FilterAsset) {
        this.filterValue = value
    }

    /**
     * Sets the applied filter intensity.
     *
     * @param intensity the intensity of the applied filter
     */
    fun setIntensity(intensity: Float) {
        // Clamped to 0..1, so 1.5 is stored as 1 and -0.2 as 0.
        this.filterIntensity = MathUtils.clamp(intensity, 0f, 1f)
    }

    /**
     * Called when this settings instance is attached to a state handler; initializes the state.
     *
     * @param stateHandler the state handler to hold this settings instance
     */
    override fun onStateHandlerAttached(stateHandler: StateHandler) {
        super.onStateHandlerAttached(stateHandler)
        // Runs after the base class has attached the handler, so initState sees it.
        initState()
    }

    /**
     * The property that holds the applied filter
     */
    private var filterValue by SettingDelegate(FilterAsset.NONE, FilterAsset::class.java, RevertStrategy.PRIMITIVE, true, *arrayOf("FilterSettings.FILTER"))

    /**
     * Boxed Float type, because the stored value is an object. Defaults to full intensity.
     */
    private var filterIntensity by SettingDelegate(1.0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf("FilterSettings.INTENSITY"))

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<FilterSettings> = object : Parcelable.Creator<FilterSettings> {
            // Rebuilds the settings through the protected Parcel constructor.
            override fun createFromParcel(source: Parcel) = FilterSettings(source)

            override fun newArray(size: Int): Array<FilterSettings?> = arrayOfNulls(size)
        }
    }
}

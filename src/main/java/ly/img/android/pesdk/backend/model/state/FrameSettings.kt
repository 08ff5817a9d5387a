package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.FrameGlLayer
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Holds the selected frame asset, its opacity and scale, and the group id used to pick a matching
 * frame when the aspect changes.
 */
open class FrameSettings : LayerListSettings.LayerSettings {

    constructor() : super()

    constructor(parcel: Parcel) : super(parcel)

    /**
     * The default is -1 until setFrame stores an asset's uniqueId. It is used both for the group
     * preference and for hashCode.
     */
    private var groupId: Int by SettingDelegate(-1, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf())

    /**
     * The currently selected frame config
     */
    private var frameConfigValue: FrameAsset by SettingDelegate(FrameAsset.NONE, FrameAsset::class.java, RevertStrategy.PRIMITIVE, true, *arrayOf())

    /**
     * The current set opacity value
     */
    var frameOpacity: Float by SettingDelegate(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf("FrameSettings.FRAME_OPACITY"))

    /**
     * The current set scale of the frame texture
     */
    var frameScale: Float by SettingDelegate(0.2f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, *arrayOf("FrameSettings.FRAME_SCALE"))

    /**
     * The default scale value of the frame
     */
    override fun getDefaultScale(): Float {
        // This returns the shared companion value, not this instance's frameScale.
        return defaultFrameScale
    }

    /**
     * returns the current selected frame
     */
    val frameAsset: FrameAsset
        get() = frameConfigValue

    override fun getLayerToolId(): String? {
        return "imgly_tool_frame"
    }

    override fun getDefaultPriority(): Int? {
        return 0
    }

    override fun isUiEnabled(): Boolean {
        return true
    }

    /**
     * Select a new frame config that matches the current aspect,
     * preferring a frame asset of the same group.
     *
     * @param transformSettings the transform settings holding the current aspect
     * @param config            the config to get all frame assets
     */
    fun selectFrameForTransform(
        transformSettings: TransformSettings,
        config: AssetConfig
    ) {
        val srcAsset = transformSettings.aspect
        // Keep the current frame when it uses a custom patch or already fits the new aspect.
        if (frameConfigValue.usesCustomPatch() || frameConfigValue.matchesAspect(transformSettings.aspect)
        ) {
            return
        }

        val configMap = config.getConfigMap(FrameAsset::class.java)
        // Prefer an asset with the remembered group id that fits the aspect. Otherwise take the
        // first asset that fits the aspect, or no frame when none fits.
        val newFrame = configMap.firstOrNull { it.uniqueId == groupId && it.matchesAspect(srcAsset) }
            ?: configMap.firstOrNull { it.matchesAspect(srcAsset) }
            ?: FrameAsset.NONE

        frameConfigValue = newFrame
        notifyEvent("FrameSettings.FRAME_CONFIG")
    }

    /**
     * Set a new frame with the given frame config
     *
     * @param frameConfig the new frame config to set
     */
    fun setFrame(frameConfig: FrameAsset) {
        frameConfigValue = frameConfig
        // The asset's scale is applied only for flipped assets. Otherwise the current scale is
        // kept.
        frameScale = if (frameConfig.isFlipped) frameConfig.scale else frameScale
        groupId = frameConfig.uniqueId
        notifyEvent("FrameSettings.FRAME_CONFIG")
    }

    final override fun isFeatureEnabled(): Boolean {
        return this.hasFeature2(Feature.FRAME)
    }

    override fun attachStateHandler(stateHandler: StateHandler) {
        // The parent attaches the handler first, so onStateHandlerAttached can use it.
        super.attachStateHandler(stateHandler)
        onStateHandlerAttached()
    }

    /**
     * Should return a new instance of a layer
     */
    override fun createLayer(): FrameGlLayer {
        return FrameGlLayer(settingsHandler, this)
    }

    override fun hashCode(): Int {
        // Instances with the same groupId hash alike, whatever their other values.
        return groupId
    }


    companion object {
        @JvmField
        var defaultFrameScale = 1.1f

        @JvmField
        val CREATOR: Parcelable.Creator<FrameSettings> =
            object : Parcelable.Creator<FrameSettings> {
                override fun createFromParcel(source: Parcel): FrameSettings {
                    return FrameSettings(source)
                }

                override fun newArray(size: Int): Array<FrameSettings?> {
                    return arrayOfNulls(size)
                }
            }
    }
}

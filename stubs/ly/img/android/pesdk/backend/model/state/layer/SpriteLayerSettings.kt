// Stand-in for the IMG.LY SDK's SpriteLayerSettings (outside code): the base of the sticker and text
// layer settings, a layer that can be placed, rotated and flipped. The members here are those the
// editor's sprite settings override or call; the SDK's two sets of names for the feature check and
// the tool id are joined (isFeatureSupported -> isFeatureEnabled, getSettingsKey -> getLayerToolId).
package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import ly.img.android.pesdk.backend.layer.base.Layer
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings

abstract class SpriteLayerSettings : LayerListSettings.LayerSettings {

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel)

    /** Whether the licence holds the feature of this sprite; the settings are locked without it. */
    protected open val isFeatureSupported: Boolean
        get() = super.isFeatureEnabled()

    override fun isFeatureEnabled(): Boolean = isFeatureSupported

    /** The id of the tool that edits this sprite, or null. */
    open fun getSettingsKey(): String? = null

    override fun getLayerToolId(): String? = getSettingsKey()

    /** The place of this kind of sprite in the layer order, or null. */
    open fun getLayerOrder(): Int? = null

    open val layerType: Int?
        get() = null

    open val isFlippable: Boolean
        get() = true

    open val isRotationLocked: Boolean
        get() = false

    /** The colorize (ink) colour, 0 for none. */
    open val inkColor: Int
        get() = 0

    /** The solid (tint) colour, 0 for none. */
    open val tintColor: Int
        get() = 0

    open fun getColorizeColor(): Int = 0

    open fun getSolidColor(): Int = 0

    /** Whether the sprite stays in the list when the editor is saved and opened again. */
    open fun isPersistent(): Boolean = true

    /** Whether the sprite is fixed in place (takes no gestures). */
    open fun isFixedLayer(): Boolean = false

    /** True while the sprite is the selected layer of the session's layer list. */
    fun isInEditMode(): Boolean {
        val stateHandler = getStateHandler() ?: return false
        return stateHandler.get(LayerListSettings::class.java).selectedLayer === this
    }

    /** True while the settings belong to an editor session (their sprite can be placed). */
    val isSet: Boolean
        get() = getStateHandler() != null

    /** Whether a tap on the sprite switches to its next variant. */
    open val configSwitchEnabled: Boolean
        get() = true

    /** Called when the sprite's layer is shown; nothing else to do here. */
    open fun onUpdateSprite(layer: Layer) {
    }

    /** Called when the sprite's layer is hidden; nothing else to do here. */
    open fun onDetachSprite(layer: Layer) {
    }

    /** Fits the editor's zoom to the picture again. */
    fun resetZoomScale() {
        val stateHandler = getStateHandler() ?: return
        stateHandler.get(EditorShowState::class.java).zoomToSettingsTransform(stateHandler.get(TransformSettings::class.java))
    }

    abstract fun setRotation(rotation: Float): SpriteLayerSettings

    abstract fun flipHorizontal(): SpriteLayerSettings

    abstract fun flipVertical(): SpriteLayerSettings
}

// Stand-in for the IMG.LY SDK's layer settings base (outside code): the properties that the editor's
// layer settings (Kotlin) override: asset name, tool icon, highest opacity, and the session's state handler.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class AbsLayerSettings : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel)

    /** The name of the layer's asset, or null. */
    open val identifierName: String?
        get() = null

    /** The id of the icon of the layer's tool, or null. */
    open val iconId: String?
        get() = null

    open val maxOpacity: Float
        get() = 1f

    /** The session's state handler; the settings must be bound to a session. */
    protected val settingsHandler: StateHandler
        get() = getStateHandler()!!
}

/*
 * Holds the brush tool's settings and painting state as a layer. Size, hardness and an optional
 * color are stored through SettingDelegate under string keys, and the Painting is stored as a
 * revertible setting. The layer reports pending changes once the painting's chunk list is
 * non-empty. createLayer builds a PaintGlLayer bound to the current state handler. createBrush
 * copies the current size, hardness and resolved color into a Brush.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.PaintGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerBase
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class BrushSettings : LayerListSettings.LayerSettings {

    var brushSize: Float by SettingDelegate(
        0.05f,
        Float::class.javaObjectType,
        RevertStrategy.NONE,
        false,
        *arrayOf("BrushSettings.SIZE")
    )
    var brushHardness: Float by SettingDelegate(
        0.5f,
        Float::class.javaObjectType,
        RevertStrategy.NONE,
        false,
        *arrayOf("BrushSettings.HARDNESS")
    )
    /**
     * Null means no color was chosen; brushColor then falls back to DEFAULT_COLOR, and
     * hasBrushColor tells the two cases apart.
     */
    private var brushColorValue: Int? by SettingDelegate<Int?>(
        null,
        Int::class.javaObjectType,
        RevertStrategy.NONE,
        false,
        *arrayOf("BrushSettings.COLOR")
    )
    var painting: Painting by SettingDelegate(
        Painting(),
        Painting::class.java,
        RevertStrategy.REVERTIBLE_INTERFACE,
        true,
        *arrayOf<String>()
    )
        private set

    constructor() : super() {
        painting = Painting()
    }

    override fun hasPendingChanges(): Boolean {
        val list = painting.paintChunks
        // The chunk list size is read under its lock, and finally releases the lock even if
        // reading throws.
        list.lock()
        try {
            return list.size > 0
        } finally {
            list.unlock()
        }
    }

    override fun getLayerPriority(): Int? {
        return 2
    }

    override val iconId: String
        get() = "imgly_tool_brush"

    final override fun allowsEditing(): Boolean {
        return hasFeature(Feature.BRUSH)
    }

    override fun createLayer(): LayerBase {
        // The !! throws NullPointerException if no state handler has been set yet.
        return PaintGlLayer(getStateHandler()!!, this)
    }

    override fun isLayerEnabled(): Boolean {
        return true
    }

    override fun getLayerAlpha(): Float {
        return 1f
    }

    fun createBrush(): Brush {
        return Brush(brushSize, brushHardness, brushColor)
    }

    var brushColor: Int
        get() = brushColorValue ?: DEFAULT_COLOR
        set(value) {
            brushColorValue = value
        }

    fun hasBrushColor(): Boolean {
        return brushColorValue != null
    }

    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
        initState()
    }

    protected constructor(parcel: Parcel) : super(parcel)

    companion object {
        // Mutable and read on every brushColor get, so changing it affects each instance that has
        // no color of its own.
        @JvmField
        var DEFAULT_COLOR = Color.WHITE

        @JvmField
        val CREATOR = object : Parcelable.Creator<BrushSettings> {
            override fun createFromParcel(source: Parcel): BrushSettings = BrushSettings(source)
            override fun newArray(size: Int): Array<BrushSettings?> = arrayOfNulls(size)
        }
    }

}

/*
 * Holds the main menu's UI settings: an optional starting tool id, the list of tools shown in the
 * menu, and the quick options row. The tool list is not filled at construction; updateLockState
 * adds one ToolItem per available feature, and only while the list is still empty.
 * resolveInitialToolValue reads this class's stored value together with the UiConfigAspect and
 * TransformSettings state models to decide which tool opens first. The companion CREATOR rebuilds
 * an instance from a Parcel through the constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import com.gallavio.zefiro.R
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigMainMenu(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * Starts as null, meaning no tool is set to open first. It is private and read only through
   * resolveInitialToolValue, which may replace a null value with the transform tool id.
   */
  private var initialToolValue by SettingDelegate<String?>(
    null,
    String::class.java,
    RevertStrategy.NONE,
    true,
    *arrayOf()
  )

  /**
   * Starts empty on purpose. updateLockState fills in the defaults only when the list has no
   * entries, so a list the integrator has already filled is never extended or reordered.
   */
  var toolList by SettingDelegate<DataSourceIdItemList<ToolItem>>(
    DataSourceIdItemList(),
    DataSourceIdItemList::class.java,
    RevertStrategy.NONE,
    true,
    *arrayOf()
  )
  /**
   * By default, a SpaceFillItem comes first, then two HistoryOption entries with ids 0 and 1 and
   * undo/redo icons. Each is built with false as its last argument.
   */
  var quickOptionsList by SettingDelegate(
    DataSourceArrayList<OptionItem>().apply {
      add(SpaceFillItem(1))
      add(HistoryOption(0, R.drawable.imgly_icon_undo, false))
      add(HistoryOption(1, R.drawable.imgly_icon_redo, false))
    },
    DataSourceArrayList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    *arrayOf()
  )

  /**
   * A value that was set explicitly always wins. Only a null value combined with an available
   * transform feature lets the crop mode decide. Example: with SHOW_TOOL_WHEN_CROP_UNMATCHED and
   * isCropUnmatched true the result is the transform id; with isCropUnmatched false it falls
   * through and returns null.
   */
  fun resolveInitialToolValue(): String? {
    try {
      if (initialToolValue == null && Feature.TRANSFORM.isAvailable()) {
        when (getStateModel(UiConfigAspect::class.java).forceCrop) {
          UiConfigAspect.ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED -> {
            if (getStateModel(TransformSettings::class.java).isCropUnmatched) {
              return TRANSFORM_TOOL_ID
            }
          }
          UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS -> return TRANSFORM_TOOL_ID
          else -> {
          }
        }
      }
    } catch (ignore: NoClassDefFoundError) {
      // UiConfigAspect may not be available at runtime
    }
    // Reached when no crop rule returned early, and also after a NoClassDefFoundError. It may be
    // null.
    return initialToolValue
  }

  /**
   * super.updateLockState runs before the defaults are added. The order of the feature checks
   * below sets the order of tools in the menu.
   */
  override fun updateLockState() {
    super.updateLockState()

    if (toolList.size == 0) {
      // The trim tool is added only when the trim feature is available and the product is VESDK.
      if (Feature.TRIM.isAvailable() && product == IMGLYProduct.VESDK) {
        toolList.add(ToolItem("imgly_tool_trim", R.string.imgly_tool_name_trim, ImageSource.create(R.drawable.imgly_icon_tool_trim)))
      }
      if (Feature.TRANSFORM.isAvailable()) {
        toolList.add(ToolItem(TRANSFORM_TOOL_ID, R.string.imgly_tool_name_transform, ImageSource.create(R.drawable.imgly_icon_tool_transform)))
      }
      if (Feature.FILTER.isAvailable()) {
        toolList.add(ToolItem("imgly_tool_filter", R.string.imgly_tool_name_filter, ImageSource.create(R.drawable.imgly_icon_tool_filter)))
      }
      if (Feature.ADJUSTMENTS.isAvailable()) {
        toolList.add(ToolItem("imgly_tool_adjustment", R.string.imgly_tool_name_adjustment, ImageSource.create(R.drawable.imgly_icon_tool_adjustment)))
      }
      if (Feature.FOCUS.isAvailable()) {
        toolList.add(ToolItem("imgly_tool_focus", R.string.imgly_tool_name_focus, ImageSource.create(R.drawable.imgly_icon_tool_focus)))
      }
      if (Feature.STICKER.isAvailable()) {
        toolList.add(ToolItem("imgly_tool_sticker_selection", R.string.imgly_tool_name_sticker_selection, ImageSource.create(R.drawable.imgly_icon_tool_sticker)))
      }
      if (Feature.TEXT.isAvailable()) {
        toolList.add(ToolItem("imgly_tool_text", R.string.imgly_tool_name_text, ImageSource.create(R.drawable.imgly_icon_tool_textstyle)))
      }
      if (Feature.TEXT_DESIGN.isAvailable()) {
        toolList.add(ToolItem("imgly_tool_text_design", R.string.imgly_tool_name_text_design, ImageSource.create(R.drawable.imgly_icon_tool_textlayout)))
      }
      if (Feature.OVERLAY.isAvailable()) {
        toolList.add(ToolItem("imgly_tool_overlay", R.string.imgly_tool_name_overlay, ImageSource.create(R.drawable.imgly_icon_tool_overlay)))
      }
      if (Feature.FRAME.isAvailable()) {
        toolList.add(ToolItem("imgly_tool_frame", R.string.imgly_tool_name_frame, ImageSource.create(R.drawable.imgly_icon_tool_frame)))
      }
      if (Feature.BRUSH.isAvailable()) {
        toolList.add(ToolItem("imgly_tool_brush", R.string.imgly_tool_name_brush, ImageSource.create(R.drawable.imgly_icon_tool_brush)))
      }
    }
  }

  /**
   * Always reports no pending changes for this settings class.
   */
  override fun hasPendingChanges(): Boolean = false

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigMainMenu> {
      override fun createFromParcel(source: Parcel): UiConfigMainMenu {
        return UiConfigMainMenu(source)
      }

      override fun newArray(size: Int): Array<UiConfigMainMenu?> {
        return arrayOfNulls(size)
      }
    }

    /**
     * This id is shared by the transform ToolItem and resolveInitialToolValue, so the id that
     * method returns always matches an entry that updateLockState may add.
     */
    private val TRANSFORM_TOOL_ID = "imgly_tool_transform"
  }
}

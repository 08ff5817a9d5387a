package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import brushresources.DrawableIds
import brushresources.ImageResIds

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.BrushColorOption
import ly.img.android.pesdk.ui.panels.item.BrushOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This class contains informations about all [BrushOption]s and [QuickOptionItem]s that can be displayed in the toolbar.
 * Furthermore it contains the defaultBrushColor. The defaultBrushColor is the preselected color of a brush.
 */
class UiConfigBrush constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The pipette comes first, so the default brush colour comes from the entry after it, the first
   * real colour here.
   */
  private val colorList: DataSourceArrayList<ColorItem> by SettingDelegate(
      DataSourceArrayList<ColorItem>().apply {
        this += ColorPipetteItem(DrawableIds.colorPipette)
        this += ColorItem(DrawableIds.white, ColorAsset(-1))
        this += ColorItem(DrawableIds.gray, ColorAsset(-8553091))
        this += ColorItem(DrawableIds.black, ColorAsset(-16777216))
        this += ColorItem(DrawableIds.lightBlue, ColorAsset(-10040065))
        this += ColorItem(DrawableIds.blue, ColorAsset(-10057985))
        this += ColorItem(DrawableIds.violet, ColorAsset(-7969025))
        this += ColorItem(DrawableIds.purple, ColorAsset(-4364317))
        this += ColorItem(DrawableIds.pink, ColorAsset(-39477))
        this += ColorItem(DrawableIds.red, ColorAsset(-1617840))
        this += ColorItem(DrawableIds.orange, ColorAsset(-882603))
        this += ColorItem(DrawableIds.gold, ColorAsset(-78746))
        this += ColorItem(DrawableIds.yellow, ColorAsset(-2205))
        this += ColorItem(DrawableIds.lime, ColorAsset(-3408027))
        this += ColorItem(DrawableIds.green, ColorAsset(-6492266))
        this += ColorItem(DrawableIds.aqua, ColorAsset(-11206678))
      },
      DataSourceArrayList::class.java as Class<DataSourceArrayList<ColorItem>>,
      RevertStrategy.PRIMITIVE,
      true
  )

  /**
   * Return an ArrayList with the [ColorItem]s for the brush
   */
  public fun getColorItems(): ArrayList<ColorItem> = colorList

  /**
   * Null means no default has been chosen yet. The boxed Int class lets the setting hold null.
   */
  private var defaultBrushColor: Int? by SettingDelegate(
      null,
      Int::class.javaObjectType as Class<Int?>,
      RevertStrategy.PRIMITIVE,
      true
  )

  /**
   * Get the default brush color. If none is set, the first color of the color list that is not a
   * [ColorPipetteItem] is taken and stored. If the color list is empty a [RuntimeException] is thrown.
   */
  fun getDefaultBrushColor(): Int = if (defaultBrushColor == null) {
    // With an empty list this throws. If the list holds only pipettes, or the first real item has
    // no colour, it returns -1 without storing it, so the lookup runs again on every call.
    if (colorList.size > 0) {
      (colorList.firstOrNull { it !is ColorPipetteItem }
          as? ColorItem)?.colorAsset?.color?.let {
        // The found colour is stored. Later changes to colorList no longer change the default once
        // this has run.
        defaultBrushColor = it
        return@getDefaultBrushColor it
      }

      -1
    } else {
      throw RuntimeException("The UiConfigBrush.colorList is empty, please provide at minimum one item or set UiConfigBrush.setDefaultBrushColor(String id)")
    }
  } else {
    defaultBrushColor!!
  }

  /**
   * The maximum hardness value of the brush.
   */
  val maximumHardness: Float by SettingDelegate(
      1f,
      Float::class.javaObjectType,
      RevertStrategy.PRIMITIVE,
      true
  )

  /**
   * The minimum hardness value of the brush.
   */
  val minimumHardness: Float by SettingDelegate(
      0.01f,
      Float::class.javaObjectType,
      RevertStrategy.PRIMITIVE,
      true
  )

  /**
   * The maximum size value of the brush.
   */
  val maximumSize: Float by SettingDelegate(
      0.125f,
      Float::class.javaObjectType,
      RevertStrategy.PRIMITIVE,
      true
  )

  /**
   * The minimum size value of the brush.
   */
  val minimumSize: Float by SettingDelegate(
      0f,
      Float::class.javaObjectType,
      RevertStrategy.PRIMITIVE,
      true
  )

  /**
   * The quick options of the brush tool, with [QuickOptionItem], [SpaceItem], [SpaceFillItem],
   * [ToggleOption] and [HistoryOption] entries.
   */
  val quickOptionList: DataSourceArrayList<OptionItem> by SettingDelegate(
      DataSourceArrayList<OptionItem>().apply {
        // Entries keep the order they are added in. The toggle sits between two SpaceFillItem(1)
        // entries, with undo added after redo.
        this.add(QuickOptionItem(7, DrawableIds.delete,
            ImageSource.create(ImageResIds.imgly_icon_delete)))
        this.add(SpaceItem(48))
        this.add(SpaceFillItem(1))
        this.add(ToggleOption(6, DrawableIds.toFront,
            ImageSource.create(ImageResIds.imgly_icon_to_front)))
        this.add(SpaceFillItem(1))
        this.add(HistoryOption(3, ImageResIds.redoIcon, false))
        this.add(HistoryOption(2, ImageResIds.undoIcon, false))
      },
      DataSourceArrayList::class.java as Class<DataSourceArrayList<OptionItem>>,
      RevertStrategy.PRIMITIVE,
      true
  )

  /**
   * The [BrushOption]s of the brush tool.
   */
  val optionList: DataSourceArrayList<BrushOption> by SettingDelegate(
      DataSourceArrayList<BrushOption>().apply {
        this.add(BrushColorOption(4, 0))
        this.add(BrushOption(1, DrawableIds.firstBrushOption,
            ImageSource.create(ImageResIds.firstBrushOptionIcon)))
        this.add(BrushOption(5, DrawableIds.secondBrushOption,
            ImageSource.create(ImageResIds.secondBrushOptionIcon)))
      },
      DataSourceArrayList::class.java as Class<DataSourceArrayList<BrushOption>>,
      RevertStrategy.PRIMITIVE,
      true
  )

  /**
   * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
   * unmarshalling looks up.
   */
  companion object CREATOR : Parcelable.Creator<UiConfigBrush> {
    // A non-null parcel restores saved values. The no-argument constructor passes null and keeps
    // the defaults above.
    override fun createFromParcel(source: Parcel): UiConfigBrush = UiConfigBrush(source)
    override fun newArray(size: Int): Array<UiConfigBrush?> = arrayOfNulls(size)
  }
}

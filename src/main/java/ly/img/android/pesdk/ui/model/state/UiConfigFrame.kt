/*
 * Holds the frame tool's settings on ImglySettings: a frame item list that starts empty, a list of
 * three FrameOption entries and a list of quick options, each declared through SettingDelegate
 * with RevertStrategy.PRIMITIVE. Frame items are read through getFrameList and replaced through
 * setFrameList, which goes through that getter, so both work on the one delegated list object. The
 * CREATOR companion rebuilds an instance from a Parcel via the primary constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.FrameItem
import ly.img.android.pesdk.ui.panels.item.FrameOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

import frameresources.DrawableIds
import frameresources.ImageResIds

/**
 * This class contains informations about all [FrameItem]s that can be displayed in the gallery.
 * If you add options with the option list, you need a [ToggleOption] and a [FrameOption].
 */
class UiConfigFrame constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  /**
   * Starts as an empty list, so getFrameList returns no items until setFrameList is called.
   */
  private val frameListValue: DataSourceIdItemList<FrameItem> by SettingDelegate(
      DataSourceIdItemList<FrameItem>(),
      DataSourceIdItemList::class.java as Class<DataSourceIdItemList<FrameItem>>,
      RevertStrategy.PRIMITIVE,
      true
  )

  /**
   * [FrameItem] list which contains all selectable [FrameItem]s
   */
  fun getFrameList(): DataSourceIdItemList<FrameItem> = frameListValue
  /**
   * frameListValue is a val with no setter, so the items are handed to set on the existing list.
   * Any reference taken earlier from getFrameList still points at that same object.
   */
  fun setFrameList(items: ArrayList<FrameItem>) {
    getFrameList().set(items)
  }

  /**
   * A list with [OptionItem]s of the frame tool.
   */
  val optionList: DataSourceArrayList<OptionItem> by SettingDelegate(
        DataSourceArrayList<OptionItem>().apply {
          // Each FrameOption pairs an integer id (5, 3 and 4 here) with a drawable id and an
          // ImageSource built from an image resource id. The list keeps this insertion order.
          add(FrameOption(5, DrawableIds.flipVertical,
                ImageSource.create(ImageResIds.flipVerticalIcon)))
          add(FrameOption(3, DrawableIds.flipHorizontal,
                ImageSource.create(ImageResIds.flipHorizontalIcon)))
          add(FrameOption(4, DrawableIds.autoFlip,
                ImageSource.create(ImageResIds.autoFlipIcon)))
       },
        DataSourceArrayList::class.java as Class<DataSourceArrayList<OptionItem>>,
        RevertStrategy.PRIMITIVE,
        true
  )

  /**
   * A list with the quick [OptionItem]s of the frame tool.
   */
  val quickOptionsList: DataSourceArrayList<OptionItem> by SettingDelegate(
        DataSourceArrayList<OptionItem>().apply {
          // A SpaceFillItem(1) sits on each side of the single ToggleOption(0).
          add(SpaceFillItem(1))
          add(ToggleOption(0, DrawableIds.toFront,
                ImageSource.create(ImageResIds.imgly_icon_to_front)))
          add(SpaceFillItem(1))
       },
        DataSourceArrayList::class.java as Class<DataSourceArrayList<OptionItem>>,
        RevertStrategy.PRIMITIVE,
        true
  )

  companion object CREATOR: Parcelable.Creator<UiConfigFrame> {
    // Forwards the parcel to the constructor so ImglySettings reads its state from it.
    override fun createFromParcel(source: Parcel): UiConfigFrame {
      return UiConfigFrame(source)
    }

    override fun newArray(size: Int): Array<UiConfigFrame?> {
      // Returns an array of the requested size filled with nulls, as Parcelable.Creator requires.
      return arrayOfNulls(size)
    }
  }
}

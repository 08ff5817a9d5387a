/*
 * Holds the focus tool's option list as one setting of ImglySettings, declared through
 * SettingDelegate with RevertStrategy.PRIMITIVE. The default list is built in place with five
 * FocusOption entries, and the CREATOR companion rebuilds an instance from a Parcel through the
 * same constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.FocusOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This class contains informations about all [FocusOption]s that can be displayed in the toolbar.
 */
class UiConfigFocus constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * A list with [FocusOption].
   */
  val optionList: DataSourceArrayList<FocusOption> by SettingDelegate(
        DataSourceArrayList<FocusOption>().apply {
          // The integers 0 to 4 are passed as they stand, and the list keeps them in this
          // insertion order.
          add(FocusOption(0))
          add(FocusOption(1))
          add(FocusOption(2))
          add(FocusOption(3))
          add(FocusOption(4))
       },
        DataSourceArrayList::class.java as Class<DataSourceArrayList<FocusOption>>,
        RevertStrategy.PRIMITIVE,
        true
  )

  companion object CREATOR : Parcelable.Creator<UiConfigFocus> {
    // Hands the parcel to the primary constructor, so ImglySettings gets it in place of the
    // default null.
    override fun createFromParcel(source: Parcel): UiConfigFocus = UiConfigFocus(source)
    override fun newArray(size: Int): Array<UiConfigFocus?> = arrayOfNulls(size)
  }
}

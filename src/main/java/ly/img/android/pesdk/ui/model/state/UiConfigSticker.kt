/*
 * Holds the sticker tool's UI settings: the sticker categories, the option list, the quick options
 * toolbar and the color palette for sticker tinting. Each list is a setting delegate created with
 * RevertStrategy.PRIMITIVE and a prefilled default, and the lists are mutated in place.
 * addPersonalSticker and findItemById both work on the same stickerLists instance.
 * addPersonalSticker first looks up the personal category by id, creates it on first use, and then
 * appends the sticker to it. The companion CREATOR restores an instance from a Parcel.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.StickerOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList
import com.gallavio.zefiro.R

class UiConfigSticker(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * This enum declares no constants.
   */
  enum class Event

  /**
   * The backing setting is private, and the public view is the read-only stickerLists property.
   * Callers cannot swap the list for another one, but they can still change its contents.
   */
  private var stickerListsValue by SettingDelegate<DataSourceIdItemList<AbstractIdItem>>(
      DataSourceIdItemList(),
      DataSourceIdItemList::class.java,
      RevertStrategy.PRIMITIVE,
      true,
      *arrayOf()
  )

  /**
   * Each read returns the same list instance from the setting. Changes made through it, such as
   * the insert in addPersonalSticker, act directly on the stored setting.
   */
  val stickerLists: DataSourceIdItemList<AbstractIdItem>
    get() = stickerListsValue

  /**
   * The order of the add calls is the order in which the options are shown. Each entry carries the
   * numeric id passed to its constructor, and StickerColorOption also takes a second argument of
   * 0.
   */
  var optionList by SettingDelegate(
      DataSourceArrayList<OptionItem>().apply {
        add(StickerOption(14))
        add(StickerOption(13))
        add(StickerColorOption(2, 0))
        add(StickerColorOption(1, 0))
        add(StickerOption(12))
        add(StickerOption(10))
        add(StickerOption(11))
      },
      DataSourceArrayList::class.java,
      RevertStrategy.PRIMITIVE,
      true,
      *arrayOf()
  )

  /**
   * The two SpaceFillItem(1) entries split the toolbar into three groups: add and delete first,
   * then flip and the to-front toggle, and last the two HistoryOption entries with reset and close
   * icons. Each item carries the numeric id given to its constructor.
   */
  var quickOptionList by SettingDelegate(
      DataSourceArrayList<OptionItem>().apply {
        add(
            QuickOptionItem(
                0,
                R.string.imgly_sticker_action_add,
                ImageSource.create(R.drawable.imgly_icon_add)
            )
        )
        add(
            QuickOptionItem(
                7,
                R.string.imgly_sticker_action_delete,
                ImageSource.create(R.drawable.imgly_icon_delete)
            )
        )
        add(SpaceFillItem(1))
        add(
            QuickOptionItem(
                3,
                R.string.imgly_sticker_action_flip_horizontal,
                ImageSource.create(R.drawable.imgly_icon_horizontal_flip)
            )
        )
        add(
            ToggleOption(
                6,
                R.string.imgly_sticker_action_to_front,
                ImageSource.create(R.drawable.imgly_icon_to_front)
            )
        )
        add(SpaceFillItem(1))
        add(
            HistoryOption(
                9,
                R.drawable.imgly_icon_option_reset,
                false
            )
        )
        add(
            HistoryOption(
                8,
                R.drawable.imgly_icon_option_close,
                false
            )
        )
      },
      DataSourceArrayList::class.java,
      RevertStrategy.PRIMITIVE,
      true,
      *arrayOf()
  )

  /**
   * The color pipette entry comes first, followed by fixed ColorItems that each pair a name
   * resource with a ColorAsset. Hex literals such as 0xff7d7d7d are beyond Int.MAX_VALUE, so
   * Kotlin types them as Long. The toInt call keeps the 32-bit ARGB pattern as a negative Int.
   */
  var stickerColorList by SettingDelegate(
      DataSourceArrayList<ColorItem>().apply {
        add(ColorPipetteItem(R.string.imgly_tool_name_sticker_colorPipette))
        add(
            ColorItem(
                R.string.imgly_common_color_transparent,
                ColorAsset(Color.TRANSPARENT)
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_white,
                ColorAsset(Color.WHITE)
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_gray,
                ColorAsset(0xff7d7d7d.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_black,
                ColorAsset(Color.BLACK)
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_skyblue,
                ColorAsset(0xff66ccff.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_blue,
                ColorAsset(0xff6686ff.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_violet,
                ColorAsset(0xff8666ff.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_purple,
                ColorAsset(0xffbd67e3.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_pink,
                ColorAsset(0xffff65cb.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_red,
                ColorAsset(0xffe75050.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_orange,
                ColorAsset(0xfff28855.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_gold,
                ColorAsset(0xfffecc66.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_yellow,
                ColorAsset(0xfffff763.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_yellowgreen,
                ColorAsset(0xffcbff65.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_green,
                ColorAsset(0xff9cef96.toInt())
            )
        )
        add(
            ColorItem(
                R.string.imgly_common_color_aqua,
                ColorAsset(0xff54ffea.toInt())
            )
        )
      },
      DataSourceArrayList::class.java,
      RevertStrategy.PRIMITIVE,
      true,
      *arrayOf()
  )

  /**
   * Looks up the personal category by its id. If it is missing, the category is inserted at index
   * 1 of stickerLists, using this sticker's thumbnail as its icon. Later calls find the existing
   * category, so the icon stays the one from the first personal sticker.
   */
  fun addPersonalSticker(imageStickerItem: ImageStickerItem) {
    // The cast to StickerCategoryItem? throws ClassCastException if another kind of item uses this
    // id. The !! on the second lookup assumes findItemById finds the category that was just
    // inserted.
    val category = findItemById("imgly_sticker_category_personal") as StickerCategoryItem? ?: run {
      // The personal category is created on demand at the second position
      stickerLists.add(
          1,
          StickerCategoryItem(
              "imgly_sticker_category_personal",
              R.string.imgly_sticker_category_name_your_photos,
              imageStickerItem.thumbnailSource
          )
      )
      (findItemById("imgly_sticker_category_personal") as StickerCategoryItem?)!!
    }

    // Appends to the end of the category's own sticker list, so personal stickers keep the order
    // in which they were added.
    category.stickerList.add(imageStickerItem)
  }

  /**
   * Searches the same stickerLists instance that addPersonalSticker changes, so a personal
   * category becomes findable right after it is inserted.
   */
  fun findItemById(id: String) = stickerLists.findById(id)

  companion object {
    // The @JvmField annotation exposes CREATOR as a static field, as Android's Parcelable contract
    // requires; createFromParcel hands the Parcel to the constructor.
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigSticker> {
      override fun createFromParcel(source: Parcel): UiConfigSticker {
        return UiConfigSticker(source)
      }

      override fun newArray(size: Int): Array<UiConfigSticker?> {
        return arrayOfNulls(size)
      }
    }
  }
}

/*
 * Holds the text tool's UI settings: the option bars, the font and font-preview lists, the text
 * and background color palettes, and the default color, font and alignment. Each value lives in a
 * SettingDelegate property of ImglySettings, so it can be restored from a Parcel or built fresh
 * when the parcel is null. A callback on fontList keeps fontPreviewList in step by rebuilding it
 * after every change. The default color and font getters fill in a missing value from the matching
 * list on first read and store it.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.FontItem
import ly.img.android.pesdk.ui.panels.item.FontPreviewItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.TextStickerAlignOption
import ly.img.android.pesdk.ui.panels.item.TextStickerColorOption
import ly.img.android.pesdk.ui.panels.item.TextStickerOption
import ly.img.android.pesdk.ui.panels.item.TextStickerQuickOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList
import resources.Icons
import resources.Labels

/**
 * A null parcel, the default, builds a fresh instance with the defaults below; CREATOR passes a
 * real parcel to restore saved state.
 */
class UiConfigText(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Always reports no pending changes, whatever the delegated lists hold.
     */
    override fun hasPendingChanges() = false

    /**
     * Main option bar: one TextStickerOption and two TextStickerColorOptions, plus an alignment
     * option that starts at CENTER, the same value defaultTextAlignmentValue starts with.
     */
    val optionList: DataSourceArrayList<OptionItem> by SettingDelegate(
            DataSourceArrayList<OptionItem>().apply {
                add(TextStickerOption(2))
                add(TextStickerColorOption(3, 0))
                add(TextStickerColorOption(4, 0))
                add(TextStickerAlignOption(5, Paint.Align.CENTER))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )

    /**
     * Quick option bar, in display order: two quick options, a SpaceFillItem, the toggle, another
     * SpaceFillItem, then the two HistoryOptions.
     */
    val quickOptionsList: DataSourceArrayList<OptionItem> by SettingDelegate(
            DataSourceArrayList<OptionItem>().apply {
                add(TextStickerQuickOption(0))
                add(TextStickerQuickOption(9))
                add(SpaceFillItem(1))
                add(ToggleOption(8, Labels.UNDO_INCREMENTAL, Icons.ORANGE))
                add(SpaceFillItem(1))
                add(HistoryOption(11, Icons.UNDO_INCREMENTAL, false))
                add(HistoryOption(12, Icons.REDO, false))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )

    // Rebuilds the font previews whenever the font list changes.
    val fontList: DataSourceIdItemList<FontItem> by SettingDelegate(
            DataSourceIdItemList<FontItem>().apply {
                // Every event type, including single and range edits, clears fontPreviewList and
                // rebuilds it from the whole font list, so the previews always match the fonts one
                // to one and in order. The index arguments are ignored, which makes each event
                // cost a full rebuild.
                addCallback(object : DataSourceArrayList.Callback {

                    override fun listInvalid(data: List<*>) {
                        val fonts = data as DataSourceIdItemList<FontItem>
                        // fontPreviewList is read through its delegate when the event fires, not
                        // captured when the callback is built. Its delegate is declared after this
                        // one, so capturing it here would be too early; the font list starts
                        // empty, so no rebuild is needed at that point.
                        val previews = fontPreviewList
                        previews.clear()
                        addFontPreviews(fonts, previews)
                    }

                    override fun listItemAdded(data: List<*>, index: Int) {
                        val fonts = data as DataSourceIdItemList<FontItem>
                        val previews = fontPreviewList
                        previews.clear()
                        addFontPreviews(fonts, previews)
                    }

                    override fun listItemChanged(data: List<*>, index: Int) {
                        val fonts = data as DataSourceIdItemList<FontItem>
                        val previews = fontPreviewList
                        previews.clear()
                        addFontPreviews(fonts, previews)
                    }

                    override fun listItemRemoved(data: List<*>, index: Int) {
                        val fonts = data as DataSourceIdItemList<FontItem>
                        val previews = fontPreviewList
                        previews.clear()
                        addFontPreviews(fonts, previews)
                    }

                    override fun listItemsAdded(data: List<*>, fromIndex: Int, toIndex: Int) {
                        val fonts = data as DataSourceIdItemList<FontItem>
                        val previews = fontPreviewList
                        previews.clear()
                        addFontPreviews(fonts, previews)
                    }

                    override fun listItemsRemoved(data: List<*>, fromIndex: Int, toIndex: Int) {
                        val fonts = data as DataSourceIdItemList<FontItem>
                        val previews = fontPreviewList
                        previews.clear()
                        addFontPreviews(fonts, previews)
                    }
                })
            },
            DataSourceIdItemList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )

    /**
     * Appends one FontPreviewItem per font, reusing the font's id and data source, in the same
     * order as dataSource. It does not clear the target, so callers must clear it first or the
     * previews end up duplicated. The returned list is the same object that was passed in.
     */
    private fun addFontPreviews(
            dataSource: DataSourceIdItemList<FontItem>,
            list: DataSourceIdItemList<FontPreviewItem>
    ): DataSourceIdItemList<FontPreviewItem> {
        for (fontItem in dataSource) {
            val fontId = fontItem.getId()
            val typeface = fontItem.getDataSource()

            list.add(FontPreviewItem(fontId, typeface))
        }

        return list
    }

    /**
     * Starts empty and is filled only by the fontList callback, so its contents follow whatever
     * fontList holds.
     */
    val fontPreviewList: DataSourceIdItemList<FontPreviewItem> by SettingDelegate(
            DataSourceIdItemList<FontPreviewItem>(),
            DataSourceIdItemList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )

    /**
     * Text palette: the pipette entry first, then 15 fixed colors. defaultTextColor skips the
     * pipette and picks the second entry.
     */
    val textColorList: DataSourceArrayList<ColorItem> by SettingDelegate(
            DataSourceArrayList<ColorItem>().apply {
                add(ColorPipetteItem(Labels.WORLD_COLOR_PIPETTE_ID))
                add(ColorItem(Labels.WORLD_WHITE_ID, ColorAsset(-1)))
                add(ColorItem(Labels.WORLD_GRAY_ID, ColorAsset(-8553091)))
                add(ColorItem(Labels.WORLD_BLACK_ID, ColorAsset(-16777216)))
                add(ColorItem(Labels.WORLD_RED_ID, ColorAsset(-10040065)))
                add(ColorItem(Labels.WORLD_BLUE_ID, ColorAsset(-10057985)))
                add(ColorItem(Labels.WORLD_ORANGE_ID, ColorAsset(-7969025)))
                add(ColorItem(Labels.WORLD_SILVER_O_ID, ColorAsset(-4364317)))
                add(ColorItem(Labels.WORLD_PINK_ID, ColorAsset(-39477)))
                add(ColorItem(Labels.WORLD_PEACH_ID, ColorAsset(-1617840)))
                add(ColorItem(Labels.WORLD_CREAM_ID, ColorAsset(-882603)))
                add(ColorItem(Labels.WORLD_YELLOW_ID, ColorAsset(-78746)))
                add(ColorItem(Labels.WORLD_PALE_ID, ColorAsset(-2205)))
                add(ColorItem(Labels.WORLD_LIME_ID, ColorAsset(-3408027)))
                add(ColorItem(Labels.WORLD_GREEN_ID, ColorAsset(-6492266)))
                add(ColorItem(Labels.WORLD_TEAL_S_ID, ColorAsset(-11206678)))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )

    /**
     * Background palette: the same layout as textColorList with a WORLD_TRANSPARENT_ID entry
     * inserted after the pipette, 17 items in all. That transparent entry is therefore the
     * fallback background color.
     */
    val textBackgroundColorList: DataSourceArrayList<ColorItem> by SettingDelegate(
            DataSourceArrayList<ColorItem>().apply {
                add(ColorPipetteItem(Labels.WORLD_COLOR_PIPETTE_ID))
                add(ColorItem(Labels.WORLD_TRANSPARENT_ID, ColorAsset(0)))
                add(ColorItem(Labels.WORLD_WHITE_ID, ColorAsset(-1)))
                add(ColorItem(Labels.WORLD_GRAY_ID, ColorAsset(-8553091)))
                add(ColorItem(Labels.WORLD_BLACK_ID, ColorAsset(-16777216)))
                add(ColorItem(Labels.WORLD_RED_ID, ColorAsset(-10040065)))
                add(ColorItem(Labels.WORLD_BLUE_ID, ColorAsset(-10057985)))
                add(ColorItem(Labels.WORLD_ORANGE_ID, ColorAsset(-7969025)))
                add(ColorItem(Labels.WORLD_SILVER_O_ID, ColorAsset(-4364317)))
                add(ColorItem(Labels.WORLD_PINK_ID, ColorAsset(-39477)))
                add(ColorItem(Labels.WORLD_PEACH_ID, ColorAsset(-1617840)))
                add(ColorItem(Labels.WORLD_CREAM_ID, ColorAsset(-882603)))
                add(ColorItem(Labels.WORLD_YELLOW_ID, ColorAsset(-78746)))
                add(ColorItem(Labels.WORLD_PALE_ID, ColorAsset(-2205)))
                add(ColorItem(Labels.WORLD_LIME_ID, ColorAsset(-3408027)))
                add(ColorItem(Labels.WORLD_GREEN_ID, ColorAsset(-6492266)))
                add(ColorItem(Labels.WORLD_TEAL_S_ID, ColorAsset(-11206678)))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )

    // Falls back to the first non-pipette color of the list and remembers it.
    val defaultTextColor: Int
        get() {
            // A stored value always wins, so changing textColorList after the first read does not
            // change the default.
            val value = defaultTextColorRaw
            if (value == null) {
                if (textColorList.size <= 0) {
                    throw RuntimeException("The UiConfigText.textColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextColor(int color)")
                }
                // Each item is assigned before the type check, so the loop stops on the first
                // non-pipette item. If every item is a pipette, the last pipette's color is used.
                // With the default list the pipette is skipped and the WORLD_WHITE_ID item is
                // chosen.
                var colorItem: ColorItem? = null
                for (item in textColorList) {
                    colorItem = item
                    if (item !is ColorPipetteItem) {
                        break
                    }
                }
                // The list is known to be non-empty here, so the loop ran at least once and
                // colorItem is not null.
                val color = colorItem!!.colorAsset.color
                // Stores the fallback so later reads return the same color without scanning the
                // list again.
                defaultTextColorRaw = color
                return color
            }
            return value
        }

    /**
     * Stays null until defaultTextColor fills it.
     */
    private var defaultTextColorRaw by SettingDelegate<Int?>(
            null,
            Int::class.javaObjectType,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )

    // Falls back to the first non-pipette color of the list and remembers it.
    fun getDefaultTextBackgroundColor(): Int {
        // Follows the same steps as defaultTextColor but on textBackgroundColorList. An empty list
        // throws RuntimeException; otherwise the first non-pipette color is stored and returned.
        val value = defaultTextBackgroundColor
        if (value == null) {
            if (textBackgroundColorList.size <= 0) {
                throw RuntimeException("The UiConfigText.textBackgroundColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextBackgroundColor(int color)")
            }
            var colorItem: ColorItem? = null
            for (item in textBackgroundColorList) {
                colorItem = item
                if (item !is ColorPipetteItem) {
                    break
                }
            }
            val color = colorItem!!.colorAsset.color
            defaultTextBackgroundColor = color
            return color
        }
        return value
    }

    /**
     * Stays null until getDefaultTextBackgroundColor fills it.
     */
    private var defaultTextBackgroundColor by SettingDelegate<Int?>(
            null,
            Int::class.javaObjectType,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )

    /**
     * Null until defaultFontId first reads it; it then holds the id of the font that was first in
     * fontList at that time.
     */
    private var defaultFontIdValue by SettingDelegate<String?>(
            null,
            String::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )

    private var defaultTextAlignmentValue by SettingDelegate(
            Paint.Align.CENTER,
            Paint.Align::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            *arrayOf()
    )
    /**
     * Read-only view of the stored alignment; nothing in this class changes it after construction.
     */
    val defaultTextAlignment get() = defaultTextAlignmentValue

    // Falls back to the id of the first font and remembers it.
    val defaultFontId: String
        get() {
            // Uses firstOrNull, so an empty fontList gives null instead of throwing here. That
            // null is written back and the check below reports the error.
            var value = defaultFontIdValue
            if (value == null) {
                value = fontList.firstOrNull()?.getId()
                // Storing the id means a later reorder of fontList does not change the default
                // font. If the list was empty, the null stored here lets the next read try the
                // list again.
                defaultFontIdValue = value
            }
            // Returns the stored id or the newly found one; only an empty fontList with nothing
            // stored reaches the throw.
            if (value != null) {
                return value
            }

            throw RuntimeException("The UiConfigText.fontList is empty, please provide at minimum " +
                    "one item or set UiConfigText.setDefaultFont(String id)")
        }

    /**
     * Replaces the contents of the existing fontList instead of swapping the object, so the
     * preview callback added at construction stays attached. Returns this instance so calls can be
     * chained.
     */
    fun setFontList(list: ArrayList<FontItem>): UiConfigText = also {
        fontList.set(list)
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which is how the Android Parcelable
         * mechanism looks it up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigText> = object : Parcelable.Creator<UiConfigText> {

            // Restores the settings by passing the parcel to the constructor, which hands it to
            // ImglySettings.
            override fun createFromParcel(source: Parcel): UiConfigText {
                return UiConfigText(source)
            }

            // Returns an array of the requested size with every slot null, as the
            // Parcelable.Creator contract expects.
            override fun newArray(size: Int): Array<UiConfigText?> {
                return arrayOfNulls(size)
            }
        }
    }
}

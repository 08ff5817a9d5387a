/*
 * Variant of the block design that never masks a row and sets every line of a layout in one font
 * drawn from its font list. The row-style draws still happen in the parent's createLine, so the
 * random sequence for a seed advances as in the parent even though mask requests become plain
 * rows.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import attributes.LineAttributes
import layout.TextLayout
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.type.Words
import rows.LayoutElement
import rows.PlainTextLine

open class TextDesignBlocksCondensed : TextDesignBlocks {

  companion object {
    @JvmField
    var DEFAULT_IDENTIFIER2 = "imgly_text_design_blocks_condensed"
    private val DEFAULT_FONTS2 = listOf(
        "imgly_font_ostrich_sans_heavy",
        "imgly_font_ostrich_sans_bold",
        "imgly_font_ostrich_sans_black"
    )

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignBlocksCondensed> = object : Parcelable.Creator<TextDesignBlocksCondensed> {
      override fun createFromParcel(source: Parcel): TextDesignBlocksCondensed = TextDesignBlocksCondensed(source)
      override fun newArray(size: Int): Array<TextDesignBlocksCondensed?> = arrayOfNulls(size)
    }
  }

  /**
   * Holds FontAsset.DEFAULT until the first createLayout draws a font.
   */
  private var currentFont: FontAsset = FontAsset.DEFAULT

  constructor() : this(DEFAULT_IDENTIFIER2, DEFAULT_FONTS2)

  constructor(
    identifier: String,
    fonts: List<String>
  ) : super(identifier, fonts)

  constructor(parcel: Parcel) : super(parcel)

  override fun createRowWithMask(
    words: Words,
    type: TextMaskType,
    width: Float,
    attributes: LineAttributes
  ): LayoutElement {
    // Both mask and no-mask requests end here, so maskUsed is never set and no banderole is drawn.
    return PlainTextLine(words, width, attributes)
  }

  override fun getLineFont(lineIndex: Int, words: Words): FontAsset {
    return currentFont
  }

  // One font is picked per layout and used for every line
  override fun createLayout(text: String, width: Float): TextLayout {
    currentFont = pseudoFontRandom.next()
    return super.createLayout(text, width)
  }
}

/*
 * Uppercases the text and lays it out with the base algorithm, choosing a row style for each line
 * from seeded random draws. Lines with fewer than three words become plain or masked rows, and
 * longer lines may also become left- or right-oriented triple rows. At most one masked row appears
 * per layout, enforced by maskUsed, which is reset at the start of each createLayout. A masked row
 * takes its font, image and mask rectangle from a randomly picked banderole.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import attributes.LineAttributes
import layout.TextLayout
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.model.background.TextBackground
import ly.img.android.pesdk.backend.text_design.model.row.block.TextDesignRowTriple
import ly.img.android.pesdk.backend.text_design.model.row.masked.MaskedTextRow
import ly.img.android.pesdk.backend.text_design.type.Words
import random.ListenerRegistry
import random.PseudoRandomValue
import random.RandomIntRange
import ranges.IntRangeSpan
import rows.LayoutElement
import rows.PlainTextLine
import util.AssetFinder

open class TextDesignBlocks : TextDesign {

  companion object {
    @JvmField
    var DEFAULT_IDENTIFIER = "imgly_text_design_blocks"
    private val DEFAULT_FONTS = listOf(
        "imgly_font_campton_bold"
    )
    private val DEFAULT_BANDEROLES = listOf(
        TextDesignBanderole.DEFAULT_PRIMARY,
        TextDesignBanderole.DEFAULT_SECONDARY
    )

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignBlocks> = object : Parcelable.Creator<TextDesignBlocks> {
      override fun createFromParcel(source: Parcel): TextDesignBlocks = TextDesignBlocks(source)
      override fun newArray(size: Int): Array<TextDesignBlocks?> = arrayOfNulls(size)
    }
  }

  private val background2: TextBackground? = null
  /**
   * Each random source here joins the shared listeners set, so notifyListeners reseeds it together
   * with the base class sources.
   */
  private val lessThan3WordsRandom = ListenerRegistry.register(RandomIntRange { IntRangeSpan(0, 2) }, listeners)
  private val moreThan3WordsRandom = ListenerRegistry.register(RandomIntRange { IntRangeSpan(0, 3) }, listeners)
  protected lateinit var banderoles: List<TextDesignBanderole>
  /**
   * The lambda reads banderoles only when a value is drawn, so registering it before the
   * constructor assigns the lateinit field works.
   */
  private val banderoleRandom = ListenerRegistry.register(PseudoRandomValue<TextDesignBanderole> { banderoles }, listeners)
  protected var maskUsed = false
    private set

  constructor() : this(DEFAULT_IDENTIFIER, DEFAULT_FONTS, DEFAULT_BANDEROLES)

  constructor(
    identifier: String,
    fonts: List<String>,
    banderoles: List<TextDesignBanderole> = DEFAULT_BANDEROLES
  ) : super(identifier, fonts) {
    // Zero insets make the line width equal to the full layout width.
    rect.set(0f, 0f, 0f, 0f)
    setLineSpacing(0.5f / 60f)
    this.banderoles = banderoles
  }

  constructor(parcel: Parcel) : super(parcel) {
    rect.set(0f, 0f, 0f, 0f)
    setLineSpacing(0.5f / 60f)
    banderoles = parcel.createTypedArrayList(TextDesignBanderole.CREATOR)!!
  }

  override fun preprocessText(inputText: String): String = super.preprocessText(inputText).uppercase()

  protected override fun createLine(
    words: Words,
    index: Int,
    width: Float,
    attributes: LineAttributes
  ): LayoutElement {
    // A draw of 0 requests a mask and 1 or 2 a plain row. On the longer branch, 0 and 1 give
    // triple rows, 2 requests a mask and 3 a plain row. A mask request still yields a plain row
    // once a mask has been used.
    return if (words.size < 3) {
      val maskType = when (lessThan3WordsRandom.next()) {
        0 -> TextMaskType.masked
        1, 2 -> TextMaskType.noMask
        else -> throw RuntimeException("Random out of range")
      }
      createRowWithMask(words, maskType, width, attributes)
    } else {
      when (moreThan3WordsRandom.next()) {
        0 -> TextDesignRowTriple(words, width, attributes, TextDesignRowTriple.Orientation.left)
        1 -> TextDesignRowTriple(words, width, attributes, TextDesignRowTriple.Orientation.right)
        2 -> createRowWithMask(words, TextMaskType.masked, width, attributes)
        3 -> PlainTextLine(words, width, attributes)
        else -> throw RuntimeException("Random out of range")
      }
    }
  }

  protected enum class TextMaskType { noMask, masked }

  protected open fun createRowWithMask(
    words: Words,
    type: TextMaskType,
    width: Float,
    attributes: LineAttributes
  ): LayoutElement {
    // Only one masked row per layout
    val maskType = if (maskUsed) {
      TextMaskType.noMask
    } else {
      type
    }


    return when (maskType) {
      TextMaskType.masked -> {
        maskUsed = true
        // The masked row ignores the passed attributes and instead uses the banderole's font,
        // centred, with a mask rectangle computed for this width.
        val banderole = banderoleRandom.next()
        MaskedTextRow(
            words, width,
            LineAttributes(
                AssetFinder.findAsset(assetConfig, FontAsset::class, banderole.fontIdentifier),
                align = Paint.Align.CENTER
            ),
            banderole.imageSource,
            banderole.getMaskRect(width),
            null,
            -1
        )
      }
      TextMaskType.noMask -> {
        PlainTextLine(words, width, attributes)
      }
    }
  }

  override fun createLayout(text: String, width: Float): TextLayout {
    // Reset before the base layout runs, so the first mask request of every layout can be
    // honoured.
    maskUsed = false
    return super.createLayout(text, width)
  }

  override val background: TextBackground?
    get() = background2

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // Banderoles come after the base class fields, the same order in which the parcel constructor
    // reads them.
    dest?.writeTypedList(banderoles)
  }
}

/*
 * Turns a string into a TextLayout: whitespace is normalised, words are spread over a randomly
 * varied number of lines, very short lines are merged into a neighbour, and one calculated row is
 * built per line. All random choices come from sources held in listeners, so reseeding through
 * notifyListeners fixes the sequence of draws. Subclasses steer the result through the open hooks
 * for preprocessing, line count, fonts, row type and background. bindStateHandler must be called
 * first, because font lookup goes through the bound handler.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import attributes.LineAttributes
import layout.TextLayout
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.model.background.TextBackground
import ly.img.android.pesdk.backend.text_design.type.Words
import random.ListenerRegistry
import random.LongListener
import random.PseudoRandomHolder
import random.SeededRandom
import ranges.IntRangeSpan
import rows.LayoutElement
import rows.PlainTextLine
import util.AssetFinder
import ly.img.android.pesdk.utils.MathUtils

abstract class TextDesign : AbstractAsset {

  protected val assetConfig: AssetConfig by lazy(LazyThreadSafetyMode.NONE) {
    stateHandler!!.getStateModel(AssetConfig::class.java)
  }
  private var lineSpacing: Float = 0f
  protected var stateHandler: StateHandler? = null
    get() = field ?: throw RuntimeException("You have to call bindStateHandler before you can render the layout")
    private set

  protected var fontIdentifiers: List<String> = emptyList()
    private set

  /**
   * Looks up each identifier once, on first access, and keeps the list order; this needs a bound
   * state handler.
   */
  protected open val fonts: Array<FontAsset> by lazy {
    Array(fontIdentifiers.size) { AssetFinder.findAsset(assetConfig, FontAsset::class, fontIdentifiers[it]) }
  }

  protected val listeners = HashSet<LongListener>()

  // Registered random sources are reseeded through notifyListeners
  val pseudoFontRandom = ListenerRegistry.register(PseudoRandomHolder<FontAsset> { fonts }, listeners)

  private val rowRandom = ListenerRegistry.register(SeededRandom(), listeners)
  private val indexRandom = ListenerRegistry.register(SeededRandom(), listeners)
  /**
   * Left and right insets are fractions of the layout width, and createLayout subtracts them from
   * the width.
   */
  protected val rect: MultiRect = MultiRect.obtainPermanentWith(0f, 0f, 0f, 0f)

  constructor(identifier: String, fontIdentifiers: List<String>) : super(identifier) {
    this.fontIdentifiers = fontIdentifiers
  }

  constructor(parcel: Parcel) : super(parcel) {
    fontIdentifiers = parcel.createStringArrayList()!!
  }

  /**
   * After one word per line, each remaining word goes to a randomly drawn line. Example: 3 lines
   * and 7 words start as [1,1,1], and the 4 extra words might end as [3,1,3].
   */
  private fun distributeWords(amountOfLines: Int, amountOfWords: Int): IntArray {
    if (amountOfLines == 0 && amountOfWords > 0) {
      throw IllegalArgumentException("zero lines by more then zero words")
    }
    val lineWordCounts = IntArray(amountOfLines)

    // Fill the lines with at least one word
    for (i in 0 until amountOfLines) {
      lineWordCounts[i] = 1
    }
    for (i in amountOfLines until amountOfWords) {
      lineWordCounts[indexRandom.nextInt(amountOfLines)]++
    }

    return lineWordCounts
  }

  private fun splitIntoLines(inputText: String): ArrayList<Words> {
    val words = Words()
    words.splitIntoWords(inputText)
    val lineWordCounts = distributeWords(computeLineCount(words), words.size)
    return groupWords(words, lineWordCounts)
  }

  private fun groupWords(words: Words, lineWordCounts: IntArray): ArrayList<Words> {
    val lines = ArrayList<Words>()
    var from = 0
    for (wordCount in lineWordCounts) {
      lines.add(Words(words.subList(from, MathUtils.min(from + wordCount, words.size))))
      from += wordCount
    }
    return lines
  }

  /**
   * For four or more words, a random bonus is added from a span whose top is 40% of the target but
   * at least 1. Capping at the word limit keeps every line non-empty. Example: 9 words target 3,
   * the span is 0 to 1 (1.2 truncated), and the cap is 9.
   */
  private fun computeLineCount(words: Words): Int {
    var lineCount = getTargetLineCount(words)
    if (words.size >= 4) {
      lineCount += rowRandom.nextIntInRange(IntRangeSpan(0, MathUtils.max(lineCount * 0.4f, 1f).toInt()))
    }
    return MathUtils.min(lineCount, getWordLimit(words))
  }

  protected open fun getWordLimit(words: Words): Int = words.size

  /**
   * Square root rounded up: 5 words target 3 lines, and 0 words target 0.
   */
  protected open fun getTargetLineCount(words: Words): Int {
    return Math.ceil(Math.sqrt(words.size.toDouble())).toInt()
  }

  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
  }

  protected fun setLineSpacing(lineSpacing: Float) {
    this.lineSpacing = lineSpacing
  }

  fun notifyListeners(newSeed: Long) {
    for (listener in listeners) {
      listener.setSeed(newSeed)
    }
  }

  protected open fun preprocessText(inputText: String): String {
    return inputText.replace('\n', ' ').replace('\t', ' ')
  }

  protected open fun mergeShortLines(inputText: String): ArrayList<Words> {
    val words = splitIntoLines(inputText)

    // Merge lines with fewer than 3 characters into the shorter neighbour line
    var shortLineIndex: Int
    // Each pass merges only the first short line and then rescans, since a merge shifts the
    // indices and neighbour lengths. A missing neighbour counts as Int.MAX_VALUE so the other side
    // wins, and a tie goes to the next line. The loop ends when no line is short or only one line
    // is left, and that last line may itself stay short.
    do {
      shortLineIndex = -1
      for (i in words.indices) {
        val line = words[i]
        val charactersOfLine = line.countNumberOfCharacters()
        if (charactersOfLine < 3) {
          shortLineIndex = i
          break
        }
      }

      if (shortLineIndex > -1) {
        val previous = words.getOrNull(shortLineIndex - 1)
        val next = words.getOrNull(shortLineIndex + 1)

        val charactersOfPrevious = previous?.countNumberOfCharacters() ?: Int.MAX_VALUE
        val charactersOfNext = next?.countNumberOfCharacters() ?: Int.MAX_VALUE

        if (charactersOfPrevious < charactersOfNext) {
          previous?.addAll(words.removeAt(shortLineIndex))
        } else {
          next?.addAll(0, words.removeAt(shortLineIndex))
        }
      }
    } while (shortLineIndex > -1 && words.size > 1)

    return words
  }

  open fun createLayout(text: String, width: Float): TextLayout {
    val processedText = preprocessText(text)
    val warpedText = mergeShortLines(processedText)
    val displayedText = postProcessLines(warpedText)
    val lineWidth = width - rect.getLeft() * width - rect.getRight() * width
    val layout = createLines(displayedText, lineWidth)
    return TextLayout(
        processedText, displayedText, rect, lineSpacing, layout, background, width
    )
  }

  protected open fun postProcessLines(inputLines: ArrayList<Words>) = inputLines

  /**
   * Fonts and rows are drawn line by line in order, so the random draws follow a fixed sequence
   * for a given seed.
   */
  protected open fun createLines(lines: ArrayList<Words>, width: Float): MutableList<LayoutElement> {
    return ArrayList<LayoutElement>(lines.size).apply {
      for (lineIndex in 0 until lines.size) {
        val line = lines[lineIndex]
        val attributes = LineAttributes(
            getLineFont(lineIndex, lines[lineIndex])
        )

        val row = createLine(line, lineIndex, width, attributes)
        row.calculate()
        add(row)
      }
    }
  }

  protected open fun getLineFont(lineIndex: Int, words: Words): FontAsset {
    return pseudoFontRandom.next()
  }

  protected open fun createLine(
    words: Words,
    index: Int,
    width: Float,
    attributes: LineAttributes
  ): LayoutElement {
    return PlainTextLine(words, width, attributes)
  }

  override fun getAssetClass(): Class<out AbstractAsset> = TextDesign::class.java

  protected open val background: TextBackground? = null

  /**
   * Font identifiers come after the superclass fields, matching the order in which the parcel
   * constructor reads them.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest?.writeStringList(fontIdentifiers)
  }
}

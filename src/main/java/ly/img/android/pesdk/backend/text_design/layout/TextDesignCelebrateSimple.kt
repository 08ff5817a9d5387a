/*
 * Extends the celebrate design with a decorative image row above the text and occasional masked
 * lines. Two pseudo-random sources attached to the shared listeners drive the layout. One picks
 * the image for each layout, and the other decides per line whether a short line becomes masked.
 * Very short lines are switched to the rasa font before the parent creates them.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.row.ImageRow
import ly.img.android.pesdk.backend.text_design.model.row.LayoutElement
import ly.img.android.pesdk.backend.text_design.type.LineAttributes
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.utils.AssetFinder
import ly.img.android.pesdk.utils.PseudoRandomInt
import ly.img.android.pesdk.utils.PseudoRandomValue
import ly.img.android.pesdk.utils.attachTo

/**
 * Creates a simple celebrate text design.
 */
open class TextDesignCelebrateSimple : TextDesignCelebrate {
    constructor() : this(identifier2, defaultFonts2)
    internal constructor(parcel: Parcel) : super(parcel) {
        rect.set(0f, 0f, 0f, 0f)
    }

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts,
            TextDesignCelebrate.defaultBanderoles) {
        rect.set(0f, 0f, 0f, 0f)
    }

    /**
     * These are the three candidate images for the header row; the pseudo-random picker reads the
     * list through a lambda.
     */
    val images: List<ImageSource> = listOf(
            ImageRow.firstCelebrateImage,
            ImageRow.secondCelebrateImage,
            ImageRow.thirdCelebrateImage)

    /**
     * Attaching to listeners ties this picker to the same listener set as the design's other
     * random sources.
     */
    private val pseudoTypeRandom: PseudoRandomValue<ImageSource> =
            PseudoRandomValue({ images }).attachTo(listeners)

    private val typeRandom = PseudoRandomInt(2, 1).attachTo(listeners)

    /**
     * A line of fewer than 4 characters always gets the rasa font, and this font change is made
     * before any mask decision.
     */
    override fun createLine(words: Words, lineIndex: Int, width: Float, attributes: LineAttributes): LayoutElement {
        val charLength = words.countNumberOfCharacters()
        if (charLength < 4) {
            attributes.font = AssetFinder.find(assetConfig, FontAsset::class, "imgly_font_rasa_regular")
        }
        // The random value is drawn for every line before the length and mask checks, so the
        // sequence advances even for lines that cannot be masked.
        val newType = typeRandom.next()
        // A line is masked only if it has fewer than 13 characters, no mask has been used yet and
        // the random draw is true; otherwise the celebrate line is built.
        if (charLength < 13 && !maskUsed && newType) {
            return createRowWithMask(words, TextMaskType.masked, width, attributes)
        }
        return super.createLine(words, lineIndex, width, attributes)
    }

    override fun createLines(lines: ArrayList<Words>, width: Float): MutableList<LayoutElement> {
        setAnimated(true)

        // The image is picked before the parent builds the lines, so the image draw always comes
        // ahead of the per-line draws in the random sequence.
        val source = pseudoTypeRandom.next()
        // The image row's second size argument is half the width, for example 300 for width 600.
        val imageRow = ImageRow(width, width * 1f / 2f, source, true)
        imageRow.prepare()
        val list = super.createLines(lines, width)

        // Inserting at index 0 after the text rows exist places the image row above every line.
        list.add(0, imageRow)
        return list
    }

    companion object {
        var identifier2 = "imgly_text_design_celebrate_simple"
        private val defaultFonts2 = listOf(
                "imgly_font_amberlight",
                "imgly_font_rasa_regular")


        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignCelebrateSimple> = object : Parcelable.Creator<TextDesignCelebrateSimple> {
            override fun createFromParcel(source: Parcel): TextDesignCelebrateSimple = TextDesignCelebrateSimple(source)

            override fun newArray(size: Int): Array<TextDesignCelebrateSimple?> = arrayOfNulls(size)
        }
    }
}

/*
 * Builds a celebrate text design on top of the block layout, with zero insets and two banderoles.
 * Lines are plain text rows whose fonts cycle by line index, and two fonts force the words to
 * lower case. Each layout first sets line spacing to 1/30 and then runs the parent layout. The
 * parent's line breaking is tuned by a word limit based on character count and by a target line
 * count cut to 70%.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.model.row.LayoutElement
import ly.img.android.pesdk.backend.text_design.model.row.PlainTextLine
import ly.img.android.pesdk.backend.text_design.type.LineAttributes
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Creates a celebrate text design.
 */
open class TextDesignCelebrate : TextDesignBlocks {
    constructor() : this(identifier, defaultFonts, defaultBanderoles)
    internal constructor(parcel: Parcel) : super(parcel) {
        // Both constructors clear the inset rect, so an instance restored from a parcel and a
        // newly built one lay out the same way.
        rect.set(0f, 0f, 0f, 0f)
    }

    constructor(identifier: String, fonts: List<String>, banderoles: List<TextDesignBanderole>)
            : super(identifier, fonts, banderoles) {
        rect.set(0f, 0f, 0f, 0f)
    }

    private fun createStyledLine(words: Words, width: Float, attributes: LineAttributes): LayoutElement {
        // Lower case is applied only for the two listed font ids; for any other font the words
        // pass through unchanged.
        return PlainTextLine(
                when (attributes.font.versionedId) {
                    "imgly_font_handycheera_regular",
                    "imgly_font_amberlight" -> words.copyInLowerCase()
                    else -> words
                },
                width, attributes)
    }

    override fun createLine(words: Words, lineIndex: Int, width: Float, attributes: LineAttributes): LayoutElement {
        return createStyledLine(words, width, attributes)
    }

    override fun getLineFont(lineIndex: Int, words: Words): FontAsset {
        return fonts[lineIndex % fonts.size]
    }

    override fun createLayout(text: String, maxWidth: Float): TextLayout {
        // The spacing is set on every call before the parent lays out, so it overrides any other
        // spacing set on this instance.
        setLineSpacing(1f / 30f)
        return super.createLayout(text, maxWidth)
    }

    override fun getWordLimit(words: Words): Int {
        // Allows one word per five characters, with a minimum of 1: 23 characters give 4, and 3
        // characters give 0, which is raised to 1.
        return Math.max(words.countNumberOfCharacters() / 5, 1)
    }

    override fun getTargetLineCount(words: Words): Int {
        // Takes 70% of the parent's count and truncates it: 5 becomes 3, and 1 becomes 0, which is
        // raised to 1.
        return Math.max((super.getTargetLineCount(words) * 0.7f).toInt(), 1)
    }

    fun setAnimated(animated: Boolean) = Unit

    companion object {
        var identifier = "imgly_text_design_celebrate"
        private val defaultFonts = listOf(
                "imgly_font_handycheera_regular",
                "imgly_font_rasa_regular")
        /**
         * Protected and JvmStatic so that subclasses can pass the same two banderoles to the
         * constructor.
         */
        @JvmStatic
        protected val defaultBanderoles = listOf(
                TextDesignBanderole.firstCelebrateBanderole,
                TextDesignBanderole.secondCelebrateBanderole)

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignCelebrate> = object : Parcelable.Creator<TextDesignCelebrate> {
            override fun createFromParcel(source: Parcel): TextDesignCelebrate = TextDesignCelebrate(source)

            override fun newArray(size: Int): Array<TextDesignCelebrate?> = arrayOfNulls(size)
        }
    }
}

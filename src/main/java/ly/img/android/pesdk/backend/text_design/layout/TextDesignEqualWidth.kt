/*
 * Lays text out as upper-case plain lines with 1/40 line spacing and 10% insets on every side, and
 * draws a background picked pseudo-randomly. A flag that is reset at the start of each layout
 * limits the script font to one line per layout. Later lines that would get the script font get
 * the bungee inline font instead. Lines set in the script font are written in lower case again.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.background.TextBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignEqualWidthBackground
import ly.img.android.pesdk.backend.text_design.model.row.LayoutElement
import ly.img.android.pesdk.backend.text_design.model.row.PlainTextLine
import ly.img.android.pesdk.backend.text_design.type.LineAttributes
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.utils.AssetFinder
import ly.img.android.pesdk.utils.PseudoRandomHolder
import ly.img.android.pesdk.utils.attachTo

open class TextDesignEqualWidth : TextDesign {
    /**
     * This flag is reset by createLayout and set by getLineFont, so it only has meaning within a
     * single layout pass.
     */
    private var fatFontUsed = false
    constructor() : this(identifier, defaultFonts)
    internal constructor(parcel: Parcel) : super(parcel) {
        // The parcel constructor and the normal constructor set the same spacing and insets, so a
        // restored instance matches a newly built one.
        setLineSpacing(1f / 40f)
        rect.top = 1f / 10f
        rect.left = 1f / 10f
        rect.bottom = 1f / 10f
        rect.right = 1f / 10f
    }

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts) {
        setLineSpacing(1f / 40f)
        rect.top = 1f / 10f
        rect.left = 1f / 10f
        rect.bottom = 1f / 10f
        rect.right = 1f / 10f
    }

    override fun preprocessText(inputText: String): String {
        // Upper-cases the parent's output, so every line that is not turned back to lower case
        // below is drawn in capitals.
        return super.preprocessText(inputText).uppercase()
    }

    override fun createLine(words: Words, lineIndex: Int, width: Float, attributes: LineAttributes): LayoutElement {
        // Undoes the upper-casing only for the script font, whose lines are drawn in lower case.
        return PlainTextLine(
                if (attributes.font.versionedId == "imgly_font_petit_formal_script")
                    words.copyInLowerCase()
                else words,
                width, attributes)
    }

    override fun getLineFont(lineIndex: Int, words: Words): FontAsset {
        // The parent picks the font first; only a script-font result is changed here.
        var font = super.getLineFont(lineIndex, words)
        if (font.versionedId == "imgly_font_petit_formal_script")
            // The first script-font line of a layout keeps the font and sets the flag, and any
            // later script-font line is switched to bungee inline.
            font = if (fatFontUsed) AssetFinder.find(assetConfig,
                    FontAsset::class,
                    "imgly_font_bungee_inline")
            else {
                fatFontUsed = true
                font
            }
        return font
    }

    override fun createLayout(text: String, maxWidth: Float): TextLayout {
        // Clearing the flag before the parent builds the lines lets each new layout use the script
        // font once more.
        fatFontUsed = false
        return super.createLayout(text, maxWidth)
    }

    // -------- Backgrounds --------------------------------------------------------
    private val pseudoRandomBackgrounds = PseudoRandomHolder(
            { TextDesignEqualWidthBackground.all() }
    ).attachTo(listeners)
    /**
     * Each read draws the next value from the pseudo-random holder, so repeated reads can return
     * different backgrounds.
     */
    override val background: TextBackground?
        get() = pseudoRandomBackgrounds.next()

    companion object {
        var identifier = "imgly_text_design_equal_width"
        private val defaultFonts = listOf(
                "imgly_font_ultra",
                "imgly_font_bungee_inline",
                "imgly_font_petit_formal_script")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignEqualWidth> = object : Parcelable.Creator<TextDesignEqualWidth> {
            override fun createFromParcel(source: Parcel): TextDesignEqualWidth = TextDesignEqualWidth(source)

            override fun newArray(size: Int): Array<TextDesignEqualWidth?> = arrayOfNulls(size)
        }
    }
}

/*
 * Builds a block text design that lays text out as plain lines and frames them with two decorative
 * rows. Each text line gets a PlainTextLine whatever mask type is asked for, so no masked rows
 * appear. createLines lets the parent build the text rows, then puts a thin line form above them
 * and a long-and-short line form below them. Both forms are sized from the layout width.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.model.row.LayoutElement
import ly.img.android.pesdk.backend.text_design.model.row.PlainTextLine
import ly.img.android.pesdk.backend.text_design.model.row.shearing.TextDesignRowForm
import ly.img.android.pesdk.backend.text_design.type.LineAttributes
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Creates a block text designs.
 */
open class TextDesignBlocksLight : TextDesignBlocks {
    constructor() : this(identifier, defaultFonts)
    internal constructor(parcel: Parcel) : super(parcel)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    /**
     * Ignores the requested mask type, so a masked request still yields an unmasked PlainTextLine
     * with the given words, width and attributes.
     */
    override fun createRowWithMask(words: Words, type: TextMaskType, width: Float,
                                   attributes: LineAttributes): LayoutElement {
        return PlainTextLine(words, width, attributes)
    }

    override fun createLines(lines: ArrayList<Words>, width: Float): MutableList<LayoutElement> {
        // The parent builds the text rows first; the decorative rows are added around that result,
        // so the text rows keep their relative order.
        val list = super.createLines(lines, width)

        // The second argument scales with width: for width 500 the top form gets 16 and the bottom
        // form gets 40 (0.08 × 500).
        val decoRow0 = TextDesignRowForm(width, width * 0.032f, 0f, TextDesignRowForm.FormType.longLine)
        decoRow0.prepare()
        val decoRow1 = TextDesignRowForm(width, width * 0.08f, 0f, TextDesignRowForm.FormType.longAndShortLine)
        decoRow1.prepare()
        // Inserting at index 0 puts the long line above all text rows, and the plain add after it
        // appends the second form below the last text row.
        list.add(0, decoRow0)
        list.add(decoRow1)
        return list
    }

    companion object {
        /**
         * This is a mutable var, so changing it changes the identifier that the no-argument
         * constructor passes on.
         */
        var identifier = "imgly_text_design_blocks_light"
        private val defaultFonts = listOf("imgly_font_sue_ellen_francisco")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBlocksLight> = object : Parcelable.Creator<TextDesignBlocksLight> {
            override fun createFromParcel(source: Parcel): TextDesignBlocksLight = TextDesignBlocksLight(source)

            override fun newArray(size: Int): Array<TextDesignBlocksLight?> = arrayOfNulls(size)
        }
    }
}

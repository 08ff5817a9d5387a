/*
 * Gives the equal-width design zero insets, no background and the ultra font by default. Both
 * constructors override the parent's 10% insets after the parent constructor has run.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.model.background.TextBackground

open class TextDesignEqualWidthFat : TextDesignEqualWidth {
    constructor() : this(identifier3, defaultFonts3)
    internal constructor(parcel: Parcel) : super(parcel) {
        // This runs after the parent has set 10% insets, so the insets end up at zero.
        rect.set(0f, 0f, 0f, 0f)
    }

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts) {
        rect.set(0f, 0f, 0f, 0f)
    }

    /**
     * The field starts null and nothing in this class assigns it, so the overriding getter returns
     * null and skips the parent's random pick.
     */
    private var background3: TextBackground? = null

    override val background: TextBackground?
        get() = background3

    companion object {
        var identifier3 = "imgly_text_design_equal_width_fat"
        /**
         * With only ultra in the default list, the parent's script-font swap never applies to the
         * defaults.
         */
        private val defaultFonts3 = listOf(
                "imgly_font_ultra")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignEqualWidthFat> = object : Parcelable.Creator<TextDesignEqualWidthFat> {
            override fun createFromParcel(source: Parcel): TextDesignEqualWidthFat = TextDesignEqualWidthFat(source)

            override fun newArray(size: Int): Array<TextDesignEqualWidthFat?> = arrayOfNulls(size)
        }
    }
}

// The text-design library's rows under the short package name the text designs import.
package rows

typealias LayoutElement = ly.img.android.pesdk.backend.text_design.model.row.LayoutElement
typealias PlainTextLine = ly.img.android.pesdk.backend.text_design.model.row.PlainTextLine

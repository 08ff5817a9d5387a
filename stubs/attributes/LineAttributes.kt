// The text-design library's LineAttributes under the short package name the text designs import.
package attributes

typealias LineAttributes = ly.img.android.pesdk.backend.text_design.type.LineAttributes

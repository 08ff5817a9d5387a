// The text-design library's TextLayout under the short package name the text design imports.
package layout

typealias TextLayout = ly.img.android.pesdk.backend.text_design.layout.TextLayout

// Stand-in for the text-design library's LineAttributes (outside code): the font and alignment of
// one line of a text design.
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import ly.img.android.pesdk.backend.model.config.FontAsset

class LineAttributes(var font: FontAsset, val align: Paint.Align = Paint.Align.LEFT)

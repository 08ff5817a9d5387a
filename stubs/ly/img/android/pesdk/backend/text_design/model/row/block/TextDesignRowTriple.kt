// Stand-in for the text-design library's TextDesignRowTriple (outside code): one big word on the
// left (or right) half, the other words in two lines on the other half.
package ly.img.android.pesdk.backend.text_design.model.row.block

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.text_design.model.row.LayoutElement
import ly.img.android.pesdk.backend.text_design.model.row.PlainTextLine
import ly.img.android.pesdk.backend.text_design.type.LineAttributes
import ly.img.android.pesdk.backend.text_design.type.Words

class TextDesignRowTriple(words: Words, width: Float, attributes: LineAttributes, private val orientation: Orientation) : LayoutElement(width) {

    enum class Orientation { left, right }

    private val big: PlainTextLine
    private val smallTop: PlainTextLine
    private val smallBottom: PlainTextLine

    init {
        val bigWord = if (orientation == Orientation.left) words.first() else words.last()
        val rest = if (orientation == Orientation.left) words.drop(1) else words.dropLast(1)
        val half = (rest.size + 1) / 2
        big = PlainTextLine(Words(listOf(bigWord)), width / 2f, attributes)
        smallTop = PlainTextLine(Words(rest.take(half)), width / 2f, attributes)
        smallBottom = PlainTextLine(Words(rest.drop(half)), width / 2f, attributes)
    }

    override fun calculate() {
        big.calculate()
        smallTop.calculate()
        smallBottom.calculate()
        height = maxOf(big.height, smallTop.height + smallBottom.height)
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        val bigX = if (orientation == Orientation.left) 0f else width / 2f
        val smallX = if (orientation == Orientation.left) width / 2f else 0f
        canvas.save()
        canvas.translate(bigX, (height - big.height) / 2f)
        big.draw(canvas, paint)
        canvas.restore()
        canvas.save()
        canvas.translate(smallX, (height - smallTop.height - smallBottom.height) / 2f)
        smallTop.draw(canvas, paint)
        canvas.translate(0f, smallTop.height)
        smallBottom.draw(canvas, paint)
        canvas.restore()
    }
}

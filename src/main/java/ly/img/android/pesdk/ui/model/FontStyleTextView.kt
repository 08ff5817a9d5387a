package ly.img.android.pesdk.ui.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.TextView

import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * TextView that renders its text as a path, centered in the view.
 * The path is built with ten times the text size and the canvas is scaled down by the same factor.
 */
class FontStyleTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {
    val drawBounds: MultiRect = MultiRect.obtain()
    val drawPaint = TextPaint()
    val drawPath = Path()

    init {
        includeFontPadding = false
    }

    override fun draw(canvas: Canvas) {
        // Set up the text paint
        drawPaint.typeface = typeface
        // Path coordinates are ten times textSize. The 0.1 scale below must stay the exact
        // inverse.
        drawPaint.textSize = textSize * 10
        // -0x1 is 0xFFFFFFFF, so the text is always opaque white whatever textColor is set.
        drawPaint.color = -0x1
        drawPaint.style = Paint.Style.FILL

        // Build the text path and center it
        val text = text.toString()
        drawPaint.getTextPath(text, 0, text.length, 0.0f, 0.0f, drawPath)
        drawPath.computeBounds(drawBounds, false)
        // Scale around the view centre, then shift the path so its centre lands on that pivot.
        // Example: width 200 and path width 600 puts the path at -200..400 around 100, which
        // scales to 70..130.
        canvas.scale(0.1f, 0.1f, width / 2f, height / 2f)
        canvas.translate(
            -drawBounds.getLeft() + (width - drawBounds.getWidth()) / 2,
            -drawBounds.getTop() + (height - drawBounds.getHeight()) / 2
        )
        // Because super.draw is never reached, the view background is not drawn either.
        canvas.drawPath(drawPath, drawPaint)

        // Do not call super, the text is already drawn as a path.
    }
}

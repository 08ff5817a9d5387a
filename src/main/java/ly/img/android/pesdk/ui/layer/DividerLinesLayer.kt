/*
 * Adds two short vertical divider lines to the edge frame, one on its left side and one on its
 * right side, both centred on the frame's vertical middle. Both lines share one id from the
 * companion, so touch handling cannot tell them apart by id.
 */
package ly.img.android.pesdk.ui.layer

/**
 * An edge frame with two divider lines at its left and right side
 *
 */

internal class DividerLinesLayer : EdgeFrameLayer() {

    /** Divider Lines */
    private val lines: List<LineUIElement>

    init {
        val tmp = ArrayList<LineUIElement>(2)
        for (i in 0..1) {
            val line = LineUIElement(
                lineColor = EdgeUIElement.edgeColor,
                thickness = EdgeFrameLayer.lineWidth * 2
            )
            line.setWidth(lineLength * scale)
            line.setEnabled(true)
            line.isVisible = true
            pivot[0] = 0.5f
            pivot[1] = 0.5f
            line.setRotation(90f)

            tmp.add(line)
        }
        lines = wrapElements(tmp, elementGroup)

        baseHeight += lineLength * scale

        lines[0].setId(lineId)
        lines[1].setId(lineId)
    }


    override fun onLayout(width: Float, height: Float) {
        super.onLayout(width, height)

        lines[0].x = EdgeFrameLayer.lineWidth / 2f
        // Centres the line on half the height: with a height of 200 and a 28 px line, y = 100 - 14
        // = 86.
        lines[0].y = height / 2f - lines[0].width / 2f
        lines[1].x = EdgeFrameLayer.lineWidth / 2f + width
        lines[1].y = height / 2f - lines[1].width / 2f
    }

    companion object {

        var lineLength = 28f

        val lineId: Int

        init {
            lineId = idGenerator.nextId()
        }
    }
}

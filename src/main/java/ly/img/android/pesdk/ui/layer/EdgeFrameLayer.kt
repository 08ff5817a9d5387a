/*
 * Builds a rectangular frame from four corner indicators joined by four lines, as a base layer
 * that subclasses extend with extra handles. The constructor creates the corners and lines once
 * and sets a minimum frame size from the corner size and gaps. onLayout then pins the corners to
 * the layout rect and stretches each line between the bounds of two neighbouring corners. The
 * reported frame size grows by padding on each side, and the corner ids come from the companion,
 * so all instances share them.
 */
package ly.img.android.pesdk.ui.layer

/**
 * A base Layer that draws edges and lines around a frame.
 *
 */

internal open class EdgeFrameLayer : UiElementLayer() {

    private val topLeft: UIElement
    private val topRight: UIElement
    private val bottomLeft: UIElement
    private val bottomRight: UIElement
    private val lines: List<LineUIElement>

    /**
     * Adds framePadding on both sides: at scale 2 the frame is 8 * 2 * 2 = 32 px wider than the
     * base size.
     */
    override val frameWidth: Float
        get() = super.frameWidth + framePadding * scale * 2

    override val frameHeight: Float
        get() = super.frameHeight + framePadding * scale * 2

    init {
        topLeft = addElement(EdgeUIElement(EdgeUIElement.Type.TOP_LEFT).apply { setId(topLeftId) }, elementGroup)
        topRight = addElement(EdgeUIElement(EdgeUIElement.Type.TOP_RIGHT).apply { setId(topRightId) }, elementGroup)
        bottomLeft = addElement(
            EdgeUIElement(EdgeUIElement.Type.BOTTOM_LEFT).apply { setId(bottomLeftId) },
            elementGroup
        )
        bottomRight = addElement(
            EdgeUIElement(EdgeUIElement.Type.BOTTOM_RIGHT).apply { setId(bottomRightId) },
            elementGroup
        )

        // The four edge lines get no id, so they keep the default of -1.
        val tmp = ArrayList<LineUIElement>(4)
        for (i in 0..3) {
            val line = LineUIElement(
                thickness = lineWidth
            )
            tmp.add(line)
        }
        @Suppress("LeakingThis")
        lines = wrapElements(tmp, elementGroup)

        // The minimum size fits two corners plus two gaps: (14 * 2 + 5 * 2) * scale = 38 px at
        // scale 1.
        setFrameWidth((EdgeUIElement.edgeWidthInDp * 2 + lineOffset * 2) * scale)
        setFrameHeight((EdgeUIElement.edgeHeightInDp * 2 + lineOffset * 2) * scale)

        pivot[0] = 0.5f
        pivot[1] = 0.5f
    }

    override fun onLayout(width: Float, height: Float) {
        // Only three corners are moved here; topLeft is not repositioned by onLayout.
        topRight.x = width
        topRight.y = 0f
        bottomRight.x = width
        bottomRight.y = height
        bottomLeft.x = 0f
        bottomLeft.y = height

        // Every bounds access obtains a new rect, so each one is read once and recycled.
        val topLeftBounds = topLeft.bounds
        val topRightBounds = topRight.bounds
        // The top line runs from the right side of the top-left corner to the left side of the
        // top-right corner, leaving a gap of lineOffset * scale at each end.
        lines[0].placeAlongEdge(
            topLeftBounds.right + scale * lineOffset,
            topLeftBounds.top,
            topRightBounds.left - scale * lineOffset,
            topRightBounds.top,
            LineUIElement.ThicknessDirection.TOP
        )
        topLeftBounds.recycle()
        topRightBounds.recycle()

        val bottomLeftBounds = bottomLeft.bounds
        val bottomRightBounds = bottomRight.bounds
        lines[1].placeAlongEdge(
            bottomLeftBounds.right + scale * lineOffset,
            bottomLeftBounds.bottom,
            bottomRightBounds.left - scale * lineOffset,
            bottomRightBounds.bottom,
            LineUIElement.ThicknessDirection.TOP
        )
        bottomLeftBounds.recycle()
        bottomRightBounds.recycle()

        val leftTopBounds = topLeft.bounds
        val leftBottomBounds = bottomLeft.bounds
        // The left line runs downward along the left side of the two left corners.
        lines[2].placeAlongEdge(
            leftTopBounds.left,
            leftTopBounds.bottom + scale * lineOffset,
            leftBottomBounds.left,
            leftBottomBounds.top - scale * lineOffset,
            LineUIElement.ThicknessDirection.TOP
        )
        leftTopBounds.recycle()
        leftBottomBounds.recycle()

        val rightTopBounds = topRight.bounds
        val rightBottomBounds = bottomRight.bounds
        // The right line starts at the bottom-right corner and runs upward, the reverse direction
        // of the left line.
        lines[3].placeAlongEdge(
            rightBottomBounds.right,
            rightBottomBounds.top - scale * lineOffset,
            rightTopBounds.right,
            rightTopBounds.bottom + scale * lineOffset,
            LineUIElement.ThicknessDirection.TOP
        )
        rightTopBounds.recycle()
        rightBottomBounds.recycle()
    }

    companion object {

        private var framePadding = 8f
        private var lineOffset = 5f

        /**
         * Update the width of the edge frame lines
         */
        var lineWidth: Float = 2f

        private val topLeftId: Int
        private val topRightId: Int
        private val bottomLeftId: Int
        private val bottomRightId: Int

        init {
            topLeftId = idGenerator.nextId()
            topRightId = idGenerator.nextId()
            bottomLeftId = idGenerator.nextId()
            bottomRightId = idGenerator.nextId()
        }
    }
}

/*
 * Draws a rotated capsule shape once per orbiter on each frame, each time with the orbiter's
 * colour and a translation along a two-point path interpolated by the frame time. The capsule
 * geometry is built once into a vertex buffer. For each orbiter, the projection matrix is copied
 * and translated, and the shared program receives that matrix and colour before the draw.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import app.gl.GlUtils
import kotlin.math.cos
import kotlin.math.sin

class RingEffect(shaderProgram: ColorShaderProgram) :
    ShaderEffect<ColorShaderProgram, Vertex2D>(shaderProgram) {

    private val degrees = 45.0f
    private val ringRadius = 1.40f
    private val dotSize = 0.30f

    private val ringLeftPoint = GlUtils.rotatePoint(-ringRadius, 0f, degrees)
    private val ringRightPoint = GlUtils.rotatePoint(ringRadius, 0f, degrees)

    /**
     * The bar and the two arcs form one outline. Each arc spans 180 degrees and is centred on a
     * bar end point rotated by the same angle as the bar.
     */
    private val pipeline = VertexBufferBuilder(Vertex2D()).run {
        addShape(
            RectShape(
                -ringRadius, -dotSize, ringRadius * 2, dotSize * 2, degrees
            )
        ).addShape(
            ArcShape(
                PointF(ringLeftPoint[0], ringLeftPoint[1]),
                dotSize, 135.0f, 315.0f, 24,
            )
        ).addShape(
            ArcShape(
                PointF(ringRightPoint[0], ringRightPoint[1]),
                dotSize,
                -45.0f, 135.0f, 24,
            )
        )

        build()
    }

    private class Orbiter(
        id: Int,
        private val color: Int,
        private val animation: List<PointF>
    ) {
        private val matrix = FloatArray(16)

        fun getColor() = color

        /**
         * Returns this orbiter's own reused array, so the result must be consumed before the next
         * call overwrites it.
         */
        fun buildMatrix(matrixViewport: FloatArray, t: Float): FloatArray {
            matrixViewport.copyInto(matrix, 0, 0, matrix.size)

            val point = AnimationMath.interpolatePath(animation, t)

            Matrix.translateM(matrix, 0, point.x, point.y, 0f)

            return matrix
        }
    }

    /**
     * There are eight paths but only five colours, so orbiters 5, 6 and 7 reuse the colours of
     * orbiters 0, 1 and 2.
     */
    private val orbiters: List<Orbiter> = run {
        val colors = intArrayOf(0xffda3a18.toInt(),
            0xffa0f5f0.toInt(),
            0xff00a924.toInt(),
            0xffe9d502.toInt(),
            0xffff8b00.toInt())

        val paths = buildPaths()

        paths.mapIndexed { index: Int, it: List<PointF> ->
            Orbiter(index, colors[index % 5], it)
        }
    }

    private fun buildPaths(): List<List<PointF>> {

        // the angle value goes to sin/cos unconverted, i.e. as radians
        val angle = degrees.toDouble()
        val width = 1.4f
        val height = 0.3f

        // With an angle of 45 radians, sin is about 0.851 and cos about 0.525. This gives startX
        // about 2.035, startY about 1.754, endX about -3.664 and endY about -3.157.
        val sinOffset = sin(angle).toFloat() * width
        val startX = (cos(angle).toFloat() * width) + 1f + height
        val startY = sinOffset + 0.5625f
        val endX = -startX * 1.8f
        val endY = -startY * 1.8f

        val stepX = cos(angle).toFloat() * height
        val stepY = sin(angle).toFloat() * height

        // Each path is the base line moved by off steps across it (x decreases, y increases), then
        // shifted diagonally by shift on both axes.
        fun makePoints(off: Int, shift: Float): List<PointF> {
            val offsetX = stepX * off
            val offsetY = off * stepY

            return listOf(
                PointF(startX - offsetX + shift, startY + offsetY + shift),
                PointF(endX - offsetX + shift, endY + offsetY + shift),
            )
        }

        return listOf(
            makePoints(3, 1.5f),
            makePoints(2, 1.14f),
            makePoints(1, 0.6f),
            makePoints(0, 0.0f),
            makePoints(-1, 0.54f),
            makePoints(-2, 0.84000003f),
            makePoints(-3, 1.2f),
            makePoints(-4, 1.8000001f),
        )
    }

    override fun onDraw(time: Float) {
        orbiters.forEach {
            val matrix = it.buildMatrix(projectionMatrix, time)

            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(it.getColor())

            shape.drawAll()
        }
    }

    override val shape get() = pipeline
}

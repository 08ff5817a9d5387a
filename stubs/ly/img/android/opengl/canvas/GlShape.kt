// Stand-in for the IMG.LY SDK's GlShape (outside code, OpenGL): the unit quad and the conversion of
// points in a region into GL vertex (-1..1, y up) and texture (0..1) coordinates.
package ly.img.android.opengl.canvas

import android.graphics.RectF

object GlShape {
    @JvmField
    val QUAD_VERTICES = floatArrayOf(-1f, -1f, -1f, 1f, 1f, -1f, 1f, 1f)

    /** Turns x, y pairs of the region into vertex coordinates, in place. */
    @JvmStatic
    fun convertToVertices(points: FloatArray, region: RectF) {
        for (i in points.indices step 2) {
            points[i] = (points[i] - region.left) / region.width() * 2f - 1f
            points[i + 1] = 1f - (points[i + 1] - region.top) / region.height() * 2f
        }
    }

    /** Turns x, y pairs of the region into texture coordinates, in place. */
    @JvmStatic
    fun convertToTextureCoordinates(points: FloatArray, region: RectF) {
        for (i in points.indices step 2) {
            points[i] = (points[i] - region.left) / region.width()
            points[i + 1] = (points[i + 1] - region.top) / region.height()
        }
    }
}

/*
 * Static helpers for OpenGL ES 2.0 work. They look up shader attribute and uniform locations,
 * logging and throwing on failure. They wrap float arrays in direct native-order buffers and
 * upload a drawable resource as a mipmapped texture. They also build flat x, y vertex arrays for
 * rectangles, arcs and circles. The geometry helpers are plain math whose output suits
 * createFloatBuffer, while the GL-calling ones need a current GL context on the calling thread.
 */
package app.gl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import logging.Logger

object GlUtils {

    @JvmStatic
    @Throws(RuntimeException::class)
    fun getAttribLocation(p: Int, attribute: String): Int {
        // glGetAttribLocation gives -1 when the name is not an active attribute of program p, so
        // any negative result is logged and thrown rather than returned.
        val result = GLES20.glGetAttribLocation(p, attribute)
        if (result < 0) {
            val t = "GL Error: invalid attribute $attribute for program $p"
            Logger.error("RT-GLES-UTIL", t);
            throw RuntimeException(t)
        }
        return result
    }

    @JvmStatic
    @Throws(RuntimeException::class)
    fun getUniformLocation(p: Int, uniform: String): Int {
        // Same rule as getAttribLocation: a negative location is logged and turned into a
        // RuntimeException.
        val result = GLES20.glGetUniformLocation(p, uniform)
        if (result < 0) {
            val t = "GL Error: invalid uniform $uniform for program $p"
            Logger.error("RT-GLES-UTIL", t);
            throw RuntimeException(t)
        }
        return result
    }

    /**
     * Allocates a direct buffer in native byte order, as GL client-side arrays need, sized at 4
     * bytes per float; for example, 8 floats give 32 bytes.
     */
    @JvmStatic
    fun createFloatBuffer(data: FloatArray): FloatBuffer {

        // 4 bytes per float
        val buffer = ByteBuffer
                .allocateDirect(data.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
        // put leaves the position at the end, so it is reset to 0; otherwise GL would read from
        // past the data.
        buffer
                .put(data)
                .position(0)

        return buffer
    }


    /**
     * Returns the new texture name, or 0 when the texture cannot be generated or the resource
     * cannot be decoded; 0 is never a valid texture name, so callers can test for it.
     */
    @JvmStatic
    fun loadTexture(context: Context, resourceId: Int): Int {
        val textureHandles = IntArray(1)

        GLES20.glGenTextures(1, textureHandles, 0)

        if (textureHandles[0] == 0) {
            Logger.warn("RT-GLES-UTIL", "Could not create new texture")
            return 0
        }

        val bitmap = loadBitmap(context, resourceId)
        if (bitmap == null) {
            Logger.warn("RT-GLES-UTIL", "Could not load texture with id=$resourceId")
            // Releases the texture name generated above, so a failed decode does not leave it
            // allocated.
            GLES20.glDeleteTextures(1, textureHandles, 0)
            return 0
        }

        // Bind the texture handle to the 2D texture target.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0])

        // This mipmapped minification filter only samples correctly once mip levels exist, which
        // glGenerateMipmap supplies after the upload below.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)

        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)

        // texImage2D has already copied the pixels into GL, so the bitmap is freed; the target is
        // then unbound so later texture calls cannot alter this texture.
        bitmap.recycle()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        return textureHandles[0]
    }

    /**
     * Decodes at the resource's stored pixel size, with density scaling turned off, and returns
     * null when the resource cannot be decoded.
     */
    private fun loadBitmap(context: Context, resourceId: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inScaled = false   // No pre-scaling
        return BitmapFactory.decodeResource(context.resources, resourceId, options)
    }

    /**
     * Returns the four corners as x, y pairs in the order (x, y), (x+w, y), (x+w, y+h), (x, y+h);
     * for example, (1, 2, 3, 4) gives 1,2, 4,2, 4,6, 1,6. Zero or negative sizes throw.
     */
    @JvmStatic
    fun rectangleVertices(x: Float, y: Float, width: Float, height: Float): FloatArray {
        if (width <= 0 || height <= 0) {
            throw IllegalArgumentException("Rectangle width and height must be greater than zero")
        }

        val verticesCount = 8
        val vertices = FloatArray(verticesCount)

        val x0 = x
        val y0 = y
        val x2 = x + width
        val y2 = y + height

        vertices[0] = x0
        vertices[1] = y0
        vertices[2] = x2
        vertices[3] = y0
        vertices[4] = x2
        vertices[5] = y2
        vertices[6] = x0
        vertices[7] = y2

        return vertices
    }

    /**
     * Interleaves four floats per corner, position then a texture pair, visiting corners in the
     * same order as rectangleVertices.
     */
    @JvmStatic
    fun texturedRectangleVertices(x: Float, y: Float, width: Float, height: Float, texX: Float, texY: Float): FloatArray {
        if (width <= 0 || height <= 0) {
            throw IllegalArgumentException("Rectangle width and height must be greater than zero")
        }

        val verticesCount = 16  // vertex and texel coordinates both have 8 float values 8*2
        val vertices = FloatArray(verticesCount)

        val x0 = x
        val y0 = y
        val x2 = x + width
        val y2 = y + height

        vertices[0] = x0
        vertices[1] = y0
        vertices[2] = texX
        vertices[3] = texY

        vertices[4] = x2
        vertices[5] = y0
        vertices[6] = texY
        vertices[7] = texY

        vertices[8] = x2
        vertices[9] = y2
        vertices[10] = texY
        vertices[11] = texX

        vertices[12] = x0
        vertices[13] = y2
        vertices[14] = texX
        vertices[15] = texX

        return vertices
    }

    /**
     * @param cx            Center x
     * @param cy            Center y
     * @param radius        Radius
     * @param startAngle    Start angle
     * @param endAngle      End angle
     * @param pointsCount   Number of points. Valid only for points >= 3
     *
     * @return array of arc vertices staring at [cx, cy] center point as (x0,y0,x1, y1...)
     */
    @JvmStatic
    fun arcVertices(cx: Float, cy: Float, radius: Float, startAngle: Float, endAngle: Float, pointsCount: Int): FloatArray {
        if (pointsCount < 3) throw IllegalArgumentException("arcPointsCount must be >= 3 ")

        // Sweeps above 360 degrees are reduced modulo 360, so 450 becomes 90; exactly 360 is kept
        // so a full circle stays whole, and negative sweeps are left as they are.
        var sweepAngle = (endAngle - startAngle).toDouble()
        if (sweepAngle > 360)    // limit to two PI arc
            sweepAngle %= 360.0

        // The first slot holds the center, leaving pointsCount - 1 rim points and so pointsCount -
        // 2 steps; for example, 4 points over 0 to 180 degrees give a 90 degree step.
        val rotationRad = sweepAngle / (pointsCount - 2) * Math.PI / 180.0f
        val startRad = startAngle * Math.PI / 180.0f
        val vertices = FloatArray(pointsCount * 2)

        vertices[0] = cx    // center
        vertices[1] = cy

        // Angle 0 lies on +y and grows toward +x, since x uses sin and y uses cos; in the 4-point,
        // 0 to 180 example the rim points are (cx, cy+r), (cx+r, cy) and (cx, cy-r).
        for (index in 0 until pointsCount - 1) {
            val rad = startRad + index * rotationRad
            vertices[(index shl 1) + 2] = cx + radius * Math.sin(rad).toFloat()   // x
            vertices[(index shl 1) + 3] = cy + radius * Math.cos(rad).toFloat()   // y
        }

        return vertices
    }

    /**
     *
     * @param cx            Center x
     * @param cy            Center y
     * @param radius        Radius
     * @param pointsCount   Number of points
     *
     * @return array of circle vertices staring at [cx, cy] center point as (x0,y0,x1, y1...)
     */
    fun circleVertices(cx: Float, cy: Float, radius: Float, pointsCount: Int): FloatArray {
        // Needs one more point than arcs, and with a 360 degree sweep the last rim point lands on
        // the first; for example, 6 points give rim points at 0, 90, 180, 270 and 360 degrees.
        return if (pointsCount < 4) {
            throw IllegalArgumentException("arcPointsCount must be >= 4 ")
        } else arcVertices(cx, cy, radius, 0.0f, 360.0f, pointsCount)

    }

    /**
     * Rotates the point by angle degrees about the origin using an Android graphics Matrix, and
     * returns a new two-element array.
     */
    fun rotatePoint(x: Float, y: Float, angle: Float): FloatArray {

        val point = floatArrayOf(x, y)
        val matrix = Matrix()
        matrix.postRotate(angle)
        matrix.mapPoints(point)

        return point
    }

    /**
     * Rotation is about the origin (0, 0), not about the rectangle's corner or center, so a
     * rectangle away from the origin also moves; the size check comes from rectangleVertices.
     */
    fun rotatedRectangleVertices(x0: Float, y0: Float, width: Float, height: Float, rotationDegrees: Float): FloatArray {

        val vertices = rectangleVertices(x0, y0, width, height)

        if (rotationDegrees != 0f) {
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees)
            matrix.mapPoints(vertices)
        }

        return vertices
    }
}

/*
 * Copies a circular arc's points, produced by GlUtils.arcVertices, into a shared vertex array at
 * the caller's offset and returns one triangle fan call that covers them.
 */
package app.media4

import android.graphics.PointF
import app.gl.GlUtils

class ArcShape( private val mCenter: PointF,
					private val mRadius: Float,
					private val mStartAngle: Float,
					private val mSweep: Float,
					private val mVertexCount: Int ) : ParticleModel<Vertex2D>( Vertex2D() ) {

	private val stride = vertexDef.getComponentCount()

	override val vertexStride: Int get() {
		return stride
	}

	/**
	 * offset counts floats, and vertexStride is the number of floats per vertex, so offset 64 with
	 * stride 2 starts the fan at vertex 32.
	 */
	override fun buildVertexData( vertexData: FloatArray, offset: Int ): DrawCall {

		// generate vertex data and copy it into the shared array
		val segment = GlUtils.arcVertices(
			mCenter.x,
			mCenter.y,
			mRadius,
			mStartAngle,
			mSweep,
			vertexCount
		)

		if( segment.size != dataSize ) {
			throw IllegalArgumentException( "Invalid circle segment size " + segment.size + ", expected " + dataSize )
		}

		for( i in 0 until dataSize ) {
			vertexData[ offset + i ] = segment[ i ]
		}

		// generate a triangle fan call
		return TriangleFan( offset / vertexStride, vertexCount )
	}

	override val vertexCount: Int get() = mVertexCount

}

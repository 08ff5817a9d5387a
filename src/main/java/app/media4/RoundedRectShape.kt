package app.media4

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class RoundedRectShape( private val x: Float,
						private val y: Float,
						private val width: Float,
						private val height: Float,
						private val radius: Float,
						private val pointsPerCorner: Int) : ParticleModel<Vertex2D>( Vertex2D( ) ) {

	private val stride = vertexDef.getComponentCount()
	private val fanVertexCount = pointsPerCorner * 4 + 1 + 1

	init {
		// At least 2 points are required; the angle step divides by pointsPerCorner - 1.
		if( pointsPerCorner < 2 ) {
			throw IllegalArgumentException( "number of points in each corner must be greater than 2")
		}
		// The radius must lie strictly between 0 and half of each side so the corner centers stay
		// inside the rectangle.
		if( !(radius > 0f && radius < width / 2f &&  radius < height / 2f) ) {
			throw IllegalArgumentException( "radius must be positive number less than half width/height")
		}
	}

	private fun writeArc( startAngle: Float, angleIncrement: Float, values: FloatArray, output : Int, cornerCenter : PointF ) : Int {

		var index = output
		// Writes pointsPerCorner points from startAngle through the angle a full quarter turn on.
		// With 4 points the angles are 90°, 60°, 30° and 0°.
		for( i in 0 until pointsPerCorner ) {

			val travelingAngle = startAngle + i * angleIncrement

			// point on the corner arc
			values[ index++ ] = cornerCenter.x + radius * cos( travelingAngle ).toFloat()
			values[ index++ ] = cornerCenter.y + radius * sin( travelingAngle ).toFloat()
		}
		return index
	}

	override val vertexStride: Int get() {
		return stride
	}

	override fun buildVertexData( vertices: FloatArray, offset: Int ): DrawCall {

		var index = offset
		// A negative step traces each corner clockwise, matching the corner order below.
		val angleIncrement = -( PI.toFloat() / 2f ) / (pointsPerCorner - 1 )

		// center of the rectangle
		vertices[ index++ ] = x + width / 2f
		vertices[ index++ ] = y + height / 2f

		// corner at max x, max y
		index = writeArc( PI.toFloat() / 2f, angleIncrement, vertices, index, PointF( x + width - radius,  y + height - radius ) )
		// corner at max x, min y
		index = writeArc( 0f, angleIncrement, vertices, index, PointF( x + width - radius, y + radius ) )
		// corner at min x, min y
		index = writeArc( -PI.toFloat() / 2f, angleIncrement, vertices, index, PointF( x + radius,  y + radius ) )
		// corner at min x, max y
		index = writeArc( PI.toFloat(), angleIncrement, vertices, index, PointF( x + radius,  y + height - radius ) )

		// close the fan with the first arc point
		vertices[ index++ ] = vertices[ offset + 2 ] // x
		vertices[ index++ ] = vertices[ offset + 3 ] // y

		// The float offset divided by floats per vertex gives the fan's first vertex index.
		return TriangleFan( offset / vertexStride, fanVertexCount )
	}

	override val vertexCount: Int get() {
		return fanVertexCount
	}
}

/*
 * Animates a comic-style scene in one draw pass per tick: five colored panels slide along waypoint
 * paths, a sun animates in place, and five clouds drift across, growing and then shrinking. The
 * init block uploads three shapes into one draw batch. onDraw stamps entries from that batch again
 * and again, each time with its own color, texture and matrix. Each animated object owns a single
 * 16-float matrix that its getters rebuild from the projection and return, so a result holds only
 * until that object's next getter call.
 */
package app.media4

import android.graphics.Color
import android.graphics.PointF
import android.opengl.Matrix

class ComicSceneRenderer(
	comicShader: DotColorProgram,
	private val cloudColor: Int,
	private val cloudTexture: Int,
	private val sunColor: Int,
	private val skyColor: Int) : ShaderEffect<DotColorProgram, QuadVertexFormat>( comicShader ) {

	/** full-screen quad (index 0), small quad (index 1) and circle (index 2) */
	private val renderState: DrawBatch<QuadVertexFormat>
	private val shapes: List<AnimatedShape>
	private val sunAnimation: AnimatedTransform

	/**
	 * Each cloud exists only between the times of the two cloud waypoints it is given.
	 */
	private val clouds: List<Cloud>
	private val mStampShader get() = shaderProgram
	init {
		val vb = VertexBufferBuilder( QuadVertexFormat() )
		vb.addShape( QuadShape( -1f, -1f, 2f, 2f, 0f, 0f, 1f ) )
		vb.addShape( QuadShape( -0.2f, -0.2f, 0.4f, 0.4f, 0f, 0f, 1f ) )
		vb.addShape( ThickenedShape( CircleShape( PointF( 0f, 0f ), 0.3f, 32 ) ) )
		renderState = vb.build()

		// Panel A rises from below the screen to centre height by 0.35, holds there until 0.65,
		// then leaves through the top at 1.
		val hatchingA: MutableList<Waypoint> = mutableListOf()
		hatchingA.add( Waypoint( 0f, PointF( -0.675f, -1.125f ), 1f, 0f ) )
		hatchingA.add( Waypoint( 0.35f, PointF( -0.675f, 0f ), 1f, 0f ) )
		hatchingA.add( Waypoint( 0.65f, PointF( -0.675f, 0f ), 1f, 0f ) )
		hatchingA.add( Waypoint( 1f, PointF( -0.675f, 1.125f ), 1f, 0f ) )

		// Panel B enters from the right, moving x from 1.675 to 0.325 by 0.35, holds, and goes
		// back the same way by 1.
		val hatchingB: MutableList<Waypoint> = mutableListOf()
		hatchingB.add( Waypoint( 0f, PointF( 1.675f, 0.5f ), 1f, 0f ) )
		hatchingB.add( Waypoint( 0.35f, PointF( 0.325f, 0.5f ), 1f, 0f ) )
		hatchingB.add( Waypoint( 0.65f, PointF( 0.325f, 0.5f ), 1f, 0f ) )
		hatchingB.add( Waypoint( 1f, PointF( 1.675f, 0.5f ), 1f, 0f ) )

		// C, D and E share one rise from y -0.84375 to -0.28125 and back, starting at 0.2, 0.25
		// and 0.3 so they pop up one after another.
		val hatchingC: MutableList<Waypoint> = mutableListOf()
		hatchingC.add( Waypoint( 0f, PointF( -0.125f, -0.84375f ), 1f, 0f ) )
		hatchingC.add( Waypoint( 0.2f, PointF( -0.125f, -0.84375f ), 1f, 0f ) )
		hatchingC.add( Waypoint( 0.34f, PointF( -0.125f, -0.28125f ), 1f, 0f ) )
		hatchingC.add( Waypoint( 0.6f, PointF( -0.125f, -0.28125f ), 1f, 0f ) )
		hatchingC.add( Waypoint( 0.8f, PointF( -0.125f, -0.84375f ), 1f, 0f ) )
		hatchingC.add( Waypoint( 1f, PointF( -0.125f, -0.84375f ), 1f, 0f ) )

		val hatchingD: MutableList<Waypoint> = mutableListOf()
		hatchingD.add( Waypoint( 0f, PointF( 0.325f, -0.84375f ), 1f, 0f ) )
		hatchingD.add( Waypoint( 0.25f, PointF( 0.325f, -0.84375f ), 1f, 0f ) )
		hatchingD.add( Waypoint( 0.37f, PointF( 0.325f, -0.28125f ), 1f, 0f ) )
		hatchingD.add( Waypoint( 0.65f, PointF( 0.325f, -0.28125f ), 1f, 0f ) )
		hatchingD.add( Waypoint( 0.85f, PointF( 0.325f, -0.84375f ), 1f, 0f ) )
		hatchingD.add( Waypoint( 1f, PointF( 0.325f, -0.84375f ), 1f, 0f ) )

		val hatchingE: MutableList<Waypoint> = mutableListOf()
		hatchingE.add( Waypoint( 0f, PointF( 0.775f, -0.84375f ), 1f, 0f ) )
		hatchingE.add( Waypoint( 0.3f, PointF( 0.775f, -0.84375f ), 1f, 0f ) )
		hatchingE.add( Waypoint( 0.4f, PointF( 0.775f, -0.28125f ), 1f, 0f ) )
		hatchingE.add( Waypoint( 0.7f, PointF( 0.775f, -0.28125f ), 1f, 0f ) )
		hatchingE.add( Waypoint( 0.9f, PointF( 0.775f, -0.84375f ), 1f, 0f ) )
		hatchingE.add( Waypoint( 1f, PointF( 0.775f, -0.84375f ), 1f, 0f ) )



		shapes = listOf(
			AnimatedShape( 0, 0.65f, 1.125f, 0xff2299ff.toInt(), hatchingA ),
			AnimatedShape( 1, 1.35f, 1f, 0xffff6622.toInt(), hatchingB ),
			AnimatedShape( 2, 0.45f, 0.5625f, 0xffffff11.toInt(), hatchingC ),
			AnimatedShape( 3, 0.45f, 0.5625f, 0xffffff11.toInt(), hatchingD ),
			AnimatedShape( 4, 0.45f, 0.5625f, 0xffffff11.toInt(), hatchingE )
		)

		// The position stays fixed at (-0.35, 0.25); only the last two Waypoint values change,
		// from 0 and 30 at the ends to 1 and 10 at mid-time.
		val sunAnim: MutableList<Waypoint> = mutableListOf()
		sunAnim.add( Waypoint( 0f, PointF( -0.35f, 0.25f ), 0f, 30f))
		sunAnim.add( Waypoint( 0.5f, PointF( -0.35f, 0.25f ), 1f, 10f))
		sunAnim.add( Waypoint( 1f, PointF( -0.35f, 0.25f ), 0f, 30f))
		sunAnimation = AnimatedTransform( 0, 0f, -1, sunAnim )

		// cloud path from (-0.5, -0.3) to (0.5, 0.3)
		val a = PointF( -0.5f, -0.3f )
		val b = PointF( 0.5f, 0.3f )
		// Only waypoints 1 and 2 are passed to the clouds, so every cloud is visible from tick 0.2
		// to 0.8 and travels from a to b over that window.
		val cloudAnim: MutableList<Waypoint> = mutableListOf()
		cloudAnim.add( Waypoint( 0f, a, 0f, 0f))
		cloudAnim.add( Waypoint( 0.2f, a, 0f, 0f))
		cloudAnim.add( Waypoint( 0.8f, b, 0f, 0f))
		cloudAnim.add( Waypoint( 1f, b, 0f, 0f))

		// For each cloud, the arguments give its peak scale, its offset from the path at full
		// size, its offset at the end, and the fraction of its window after which it shrinks.
		clouds = listOf(
			createCloud( cloudAnim[1], cloudAnim[2],    0.50f,
				PointF( 0.00f,  0.00f ), PointF(  0.05f, 0.20f ), 0.65f ),

			createCloud( cloudAnim[1], cloudAnim[2], 0.20f,
				PointF(-0.13f, -0.10f ), PointF( -0.30f, -0.34f ), 0.52f ),

			createCloud( cloudAnim[1], cloudAnim[2], 0.43f,
				PointF(-0.10f,  0.00f ), PointF( -0.12f, -0.05f ), 0.65f ),

			createCloud( cloudAnim[1], cloudAnim[2], 0.29f,
				PointF(-0.13f,  0.10f ), PointF(  0.08f, 0.05f ), 0.7f ),

			createCloud( cloudAnim[1], cloudAnim[2], 0.29f,
				PointF( 0.13f,  0.10f ), PointF(  0.20f, 0.04f ), 0.72f )
		)
	}

	private fun createCloud( a: Waypoint,
	                         b: Waypoint,
                             scale: Float,
                             startOffset: PointF,
                             endOffset: PointF,
                             durationPct: Float ) : Cloud {
		return Cloud( a, b, scale, startOffset, endOffset, durationPct )
	}

	/**
	 * tick is treated as normalized animation time; the shapes and the sun use it directly, while
	 * the clouds rescale it to their own window.
	 */
	override fun onDraw( tick: Float ) {

		// render shapes
		shapes.forEach { shape ->

			// render white
			mStampShader.setTexture( cloudTexture )
			mStampShader.setDotColor( Color.WHITE )
			mStampShader.setColor( Color.WHITE )
			mStampShader.setMatrix( shape.getBodyMatrix( projectionMatrix, tick ) )
			this.shape.execute( 0 )

			// render black, slightly smaller
			mStampShader.setDotColor( Color.BLACK )
			mStampShader.setColor( Color.BLACK)
			// This black copy is drawn over the white body and is smaller, so a white border stays
			// around the panel.
			mStampShader.setMatrix( shape.getShadowMatrix( projectionMatrix, tick ) )
			this.shape.execute( 0 )

			// render black and the uniform color
			mStampShader.setTexture( cloudColor )
			mStampShader.setDotColor( Color.BLACK )
			mStampShader.setColor( shape.getColor())
			// The colored fill is smaller again, leaving a thin black line between the border and
			// the fill.
			mStampShader.setMatrix( shape.getHighlightMatrix( projectionMatrix, tick ) )
			this.shape.execute( 0 )

		}


		// render sun
		mStampShader.setTexture( skyColor )
		mStampShader.setDotColor( Color.BLACK )
		mStampShader.setColor( 0 )
		var m = sunAnimation.getTransformMatrix( projectionMatrix, tick )
		// Shifts this first, dark copy 0.03 to the right in the sun's local frame, so it shows as
		// an offset edge beside the white copy.
		Matrix.translateM( m, 0, 0.03f, 0f, 0f)
		mStampShader.setMatrix( m )
		this.shape.execute( 1 )


		mStampShader.setDotColor( Color.WHITE )
		mStampShader.setColor( 0 )
		// The matrix is recomputed, which discards the 0.03 shift that was applied to the same
		// shared matrix.
		m = sunAnimation.getTransformMatrix( projectionMatrix, tick )
		mStampShader.setMatrix( m )
		this.shape.execute( 1 )

		mStampShader.setTexture( sunColor )
		mStampShader.setDotColor( Color.BLACK )
		mStampShader.setColor( 0 )
		// This changes m in place after the upload above. The scale comes first in local space, so
		// the 0.06 upward shift is measured in the scaled frame and moves 0.042 in the sun's own
		// units.
		Matrix.scaleM( m, 0, 0.7f, 0.7f, 1f )
		Matrix.translateM( m, 0, 0f, 0.06f, 0f)
		mStampShader.setMatrix( m )
		this.shape.execute( 1 )


		// draw shadows
		mStampShader.setTexture( cloudTexture )
		mStampShader.setDotColor( Color.BLACK )
		mStampShader.setColor( Color.BLACK )
		// All black cloud copies are drawn before any white one, so overlapping clouds merge into
		// one mass whose outline never crosses another cloud's body.
		val cloudsVisibleForShadow = clouds.filter { it.isVisibleAt( tick ) }
		cloudsVisibleForShadow.forEach { cloud: Cloud ->
			m = cloud.getShadowMatrix( projectionMatrix, tick )
			mStampShader.setMatrix( m )
			this.shape.execute( 2 )

		}


		// draw clouds
		mStampShader.setDotColor( Color.WHITE )
		mStampShader.setColor( Color.WHITE )
		val cloudsVisibleForCloud = clouds.filter { it.isVisibleAt( tick ) }
		cloudsVisibleForCloud.forEach { cloud: Cloud ->
			m = cloud.getCloudMatrix( projectionMatrix, tick )
			mStampShader.setMatrix( m )
			this.shape.execute( 2 )

		}

	}

	override val shape: DrawBatch<QuadVertexFormat> get() = renderState

	/**
	 * Applies one waypoint-interpolated rotation, translation and scale to a copy of the base
	 * matrix; in this file only the sun uses it.
	 */
	class AnimatedTransform( id: Int, z: Float, layerIndex: Int, private val waypoints: List<Waypoint> ) {
		private val matrix : FloatArray = FloatArray( 16 )

		fun getTransformMatrix( base: FloatArray, interval: Float ) : FloatArray {

			// Copying base first leaves the projection untouched and clears any transforms left in
			// the shared matrix by the previous call.
			base.copyInto( matrix, 0, 0, matrix.size )

			val wp = AnimationMath.interpolateWaypoint(
				waypoints,
				interval,
				InterpolationOptions( true )
			)

			// rotate only when the waypoint has a rotation
			if( wp.rotation != 0f ) {
				Matrix.rotateM( matrix, 0, wp.rotation, 0f, 0f, 1f )
			}
			Matrix.translateM( matrix, 0, wp.pos.x, wp.pos.y, 0f)
			Matrix.scaleM(matrix, 0, wp.scale.x, wp.scale.y, 1f )

			return matrix;
		}

	}

	/**
	 * A panel whose three stamps differ only in scale, while body, shadow and highlight share one
	 * interpolated position.
	 */
	class AnimatedShape( id: Int, width: Float, height: Float, private val color: Int, private val animation: List<Waypoint> ) {

		private val matrix  : FloatArray = FloatArray( 16 )
		/**
		 * These are half sizes because the quad being scaled spans 2 units, so 0.65 x 1.125 gives
		 * a panel of exactly that size.
		 */
		private val center = PointF( width / 2f, height / 2f )
		private val shadowOffset: PointF
		private val highlightOffset : PointF

		init {

			// remove edge from paint region
			val epsilon = 0.05f          // width of the edge
			val epsilon2 = 0.01f         // further shrink for the highlight

			// shrink the bounds by the edge
			val w = width  - (0f + epsilon)
			val h = height - (0f + epsilon)

			// Halving the shrunken size moves each side in by epsilon / 2 = 0.025; for panel A
			// this gives 0.3 x 0.5375 against a body of 0.325 x 0.5625.
			shadowOffset = PointF( w / 2f, h / 2f )

			val w2 = w - epsilon2
			val h2 = h - epsilon2
			// Each side moves a further 0.005 inward, giving 0.295 x 0.5325 for panel A.
			highlightOffset = PointF( w2 / 2f, h2 / 2f )
		}

		/**
		 * transform matrix at a given normalized point on the animation path
		 * @param base viewport matrix
		 * @param interval time normalized between 0 - 1.0 for the animation of the shape
		 * @param offset half-size used as scale
		 * @return the transformed matrix
		 */
		private fun applyTransform(
			base: FloatArray,
			interval: Float,
			offset: PointF
		) : FloatArray {

			// Overwrites the single matrix buffer, so callers must upload the result before asking
			// for another variant.
			base.copyInto( matrix, 0, 0, matrix.size )

			val current = AnimationMath.interpolateWaypoint(
				animation,
				interval,
				InterpolationOptions( true )
			)

			// rotate only when the waypoint has a rotation
			if( current.rotation != 0f ) {
				Matrix.rotateM( matrix, 0, current.rotation, 0f, 0f, 1f )
			}
			Matrix.translateM( matrix, 0, current.pos.x, current.pos.y, 0f)
			Matrix.scaleM(matrix, 0, offset.x, offset.y, 1f )

			return matrix
		}

		fun getColor() : Int = color

		fun getHighlightMatrix( base: FloatArray, interval: Float ): FloatArray = applyTransform( base, interval, highlightOffset )

		fun getShadowMatrix( base: FloatArray, interval: Float ): FloatArray = applyTransform( base, interval, shadowOffset )

		fun getBodyMatrix( base: FloatArray, interval: Float): FloatArray = applyTransform( base, interval, center )
	}

	/**
	 * Each cloud is timed against the window between two waypoints. Both matrix getters first map
	 * tick into 0..1 over that window, then choose the scale and offset phase from the result.
	 */
	class Cloud( private val startWaypoint: Waypoint,
	                       private val endWaypoint: Waypoint,
	                       private val scale: Float,
	                       private val offsetStart: PointF,
	                       private val offsetEnd: PointF,
	                       private val splitTime: Float
	) {

		private val matrix  : FloatArray = FloatArray( 16 )

		private val fadeInEnd : Float = 0.25f
		private val endTime : Float = 1f

		/**
		 * The scale grows linearly to full by 0.25, holds, then falls linearly to 0 between
		 * splitTime and 1. For the first cloud (scale 0.5, split 0.65), 0.1 gives 0.5 x 0.4 = 0.2
		 * and 0.825 gives 0.5 x 0.5 = 0.25.
		 */
		private fun scaleAt( interval: Float ) : Float {
			var out = scale
			if( interval > splitTime ) {
				// shrinking
				val finalOffset = (interval - splitTime) / (endTime - splitTime)
				out = out * (1.0f - finalOffset.coerceIn( 0f..1f ))
			} else {
				val timeAdjusted = interval / fadeInEnd
				out = out * timeAdjusted.coerceIn( 0f..1f )
			}
			return out
		}

		private fun applyCloudTransform(
			base: FloatArray,
			interval: Float,
			inverseScale: Float
			) : FloatArray {

			base.copyInto( matrix, 0, 0, matrix.size )

			var positionAnimated = AnimationMath.lerpPoint(
				interval,
				startWaypoint.pos,
				endWaypoint.pos,
				true
			)

			// Past the split, the offset moves from offsetStart toward offsetEnd while the cloud
			// shrinks.
			if( interval > splitTime ) {

				// shrinking
				val finalOffset = (interval - splitTime) / (endTime - splitTime)
				val offsetAnimated = AnimationMath.lerpPoint(
					finalOffset.coerceIn( 0f..1f ),
					offsetStart,
					offsetEnd,
					false)

				Matrix.translateM( matrix, 0, positionAnimated.x + offsetAnimated.x, positionAnimated.y + offsetAnimated.y, 0f)

			} else {

				// initial offset
				val timeAdjusted = interval / fadeInEnd
				// While the cloud grows, its offset rises from zero to offsetStart using the same
				// clamped ramp as its size.
				val offset = timeAdjusted.coerceIn( 0f..1f )
				positionAnimated = PointF( positionAnimated.x + offset * offsetStart.x, positionAnimated.y + offset * offsetStart.y )

				Matrix.translateM( matrix, 0, positionAnimated.x, positionAnimated.y, 0f)
			}

			Matrix.scaleM( matrix, 0, inverseScale, inverseScale, 1f)

			return matrix
		}

		fun getCloudMatrix( base: FloatArray, interval: Float ): FloatArray {
			// With a window from 0.2 to 0.8, tick 0.5 gives (0.5 - 0.2) / 0.6 = 0.5.
			val adjusted = (interval - startWaypoint.time) / (endWaypoint.time - startWaypoint.time)
			return applyCloudTransform( base, adjusted, scaleAt( adjusted ) )
		}

		fun isVisibleAt( interval: Float ) : Boolean {
			// Both ends are included, so at tick 0.2 a cloud is drawn at scale 0 and only its
			// shadow's extra 0.02 shows.
			return startWaypoint.time  <= interval && interval <= endWaypoint.time
		}

		fun getShadowMatrix( base: FloatArray, interval: Float): FloatArray {
			val adjusted = (interval - startWaypoint.time) / (endWaypoint.time - startWaypoint.time)
			// The extra 0.02 makes the black copy a little larger than the cloud, so it shows as
			// an outline around it.
			return applyCloudTransform( base, adjusted, 0.02f + scaleAt( adjusted ) )
		}
	}
}

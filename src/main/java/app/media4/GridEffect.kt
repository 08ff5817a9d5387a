/*
 * Draws thirty copies of one arc mesh in a staggered grid. The copies appear in turn, grow, hold,
 * dip, swell to full size at time 0.5 and shrink to nothing at 1.0, while a shared camera path
 * shifts the whole grid. The init block builds the mesh and one GridItem per cell with its color,
 * offset and scale timeline. onDraw then sets each item's matrix and color and draws the shared
 * mesh.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.math.abs

class GridEffect( shaderProgram: ColorShaderProgram ) :
        ShaderEffect<ColorShaderProgram,Vertex2D>( shaderProgram )
{
    private val mesh : DrawBatch<Vertex2D>

    private val items = mutableListOf<GridItem>()

    class GridItem(
            index: Int,
            private val textureId: Int,
            private val offsetX: Float,
            private val offsetY: Float,
            private val scaleWaypoints: Map<Float, Float>,
            private val cameraWaypoints: Map<Float, PointF>
    )
    {
        // Scratch matrix reused by every call, so the returned array is overwritten on that item's
        // next call.
        private val matrix = FloatArray(16)

        fun getTextureId() = textureId

        fun getTransformMatrix( matrixViewport: FloatArray, time: Float ) : FloatArray
        {
            matrixViewport.copyInto( matrix, 0, 0, matrix.size )

            // Infer camera position in a 2D space
            val cameraPosition = AnimationMath.Interpolation
                    .interpolatePointMap( cameraWaypoints, time )

            // All items share the same camera waypoints, so the grid moves as one and only the
            // cell offset differs.
            val drawPosition = PointF( cameraPosition.x + offsetX, cameraPosition.y + offsetY )
            Matrix.translateM( matrix, 0, drawPosition.x, drawPosition.y, 0f )

            val scale = AnimationMath.Interpolation.interpolateFloat( scaleWaypoints, time )

            // The waypoint scale is quartered, so a peak of 1.00 draws the mesh at a quarter of
            // its size.
            Matrix.scaleM( matrix, 0, scale/4f, scale/4f, scale/4f )

            return matrix
        }
    }

    init {
        val vbBuilder = VertexBufferBuilder( Vertex2D())
        vbBuilder.addShape(
                ArcShape( PointF(0f,0f), 1f, 0f, 360f, 32 ))

        mesh = vbBuilder.build()

        // Each entry is an ARGB color later handed to setColor; the ten entries are indexed by
        // spawn.
        val textures = intArrayOf( 0xFFA0F5F0.toInt(),
                0xFFDA3A18.toInt(),
                0xFF00A924.toInt(),
                0xFFFF8B00.toInt(),
                0xFFE9D502.toInt(),
                0xFF00A924.toInt(),
                0xFFFF8B00.toInt(),
                0xFFA0F5F0.toInt(),
                0xFFDA3A18.toInt(),
                0xFF00A924.toInt())

        // Camera stays in place until 0.3s and then moves by 0.5 in y until 1.0s
        val cameraWaypoints = mapOf( Pair( 0.0f, PointF( 0.0f, 0.0f )),
                                    Pair( 0.3f, PointF(   0.0f, 0.0f )),
                                    Pair( 1.0f, PointF(   0.0f, 0.5f )))

        // colIndex sets y and rowIndex sets x, giving 6 lines of 5 items. Even lines run x from
        // -1.25 to 0.75, odd ones from -1.0 to 1.0, and y goes from -0.50 to 0.75.
        for ( colIndex in 0 until 6 )
        {
            val colParity = colIndex % 2
            val rowOffsetFactor = if( colParity == 0  ) 0.0f else 0.25f
            for ( rowIndex in 0 until 5 )
            {
                val xPos: Float = -1.25f + ( rowIndex * 0.50f ) + rowOffsetFactor
                val yPos: Float = -0.50f + ( colIndex * 0.25f )

                // Stays within 0..9, the ten colors; e.g. rowIndex 4 on an odd line picks index 9.
                val spawn = ( rowIndex * 2 ) + colParity

                // Lines near colIndex 3 start last. colIndex 3 with rowIndex 0 gives 0.10, while
                // colIndex 0 gives (2 - 3) * 0.05 = -0.05; each rowIndex adds 0.01.
                val timeOffset = rowIndex * 0.05f / 5 + ( 2f - abs(  3 - colIndex )) * 0.05f
                val scaleWaypoints = createScaleWaypoints( timeOffset )
                val item = GridItem( colIndex * 6 + rowIndex, textures[ spawn ], xPos, yPos, scaleWaypoints, cameraWaypoints )

                items.add( item )
            }
        }
    }

    override val shape get() = mesh

    override fun onDraw(time: Float) {

        for ( item in items )
        {
            val matrix = item.getTransformMatrix( projectionMatrix, time )
            shaderProgram.setMatrix( matrix )
            shaderProgram.setColor( item.getTextureId() )
            shape.drawAll()
        }
    }

    companion object
    {
        // Only the appearing steps shift with timeOffset; keys 0.5 and 1.0 stay fixed, so all
        // items swell and vanish together. With offset 0 the first two keys are both 0.0 and mapOf
        // keeps one entry. With a negative offset the second key falls before 0.0. The largest
        // offset, 0.14, puts the last shifted key at 0.44, still before 0.5.
        private fun createScaleWaypoints( timeOffset: Float ) : Map<Float, Float>
        {
            return mapOf( Pair( 0.0f, 0.0f ),
                          Pair( 0.0f + timeOffset, 0.0f ),
                          Pair( 0.07f + timeOffset, 0.100f ),
                          Pair( 0.13f + timeOffset, 0.100f ),
                          Pair( 0.2f + timeOffset, 0.06f ),
                          Pair( 0.3f + timeOffset, 0.06f ),
                          Pair( 0.5f, 1.00f ),
                          Pair( 1.0f, 0.0f ))

        }
    }
}

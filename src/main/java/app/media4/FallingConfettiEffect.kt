/*
 * Animates a fixed set of confetti pieces that move into place, hold, then move away, all drawn
 * with one shared quad mesh. The init block builds the mesh and five rows of pieces through
 * buildRow, fillPieces, createPiece and buildWaypoints, giving each piece a color and a
 * four-waypoint path. On each frame onDraw keeps the pieces whose start time has passed, then for
 * each one sets its matrix and color on the program and draws the mesh. The layout comes from a
 * seeded generator, so positions repeat between instances, but the later shuffle does not.
 */
package app.media4

import android.graphics.PointF
import android.opengl.Matrix
import kotlin.random.Random

class FallingConfettiEffect(
        shaderProgram: ConfettiProgram,
        private val textureId: Int ) :
        ShaderEffect<ConfettiProgram, QuadVertexFormat>( shaderProgram )
{
    private val mesh : DrawBatch<QuadVertexFormat>
    private val pieces : List<ConfettiPiece>

    init {
        val vbBuilder = VertexBufferBuilder(QuadVertexFormat())
        vbBuilder.addShape( QuadShape( -0.25f, -0.25f, 0.5f, 0.5f, 0f) )

        mesh = vbBuilder.build()

        // create a list of confetti pieces to animate on screen
        val random = Random(100)

        // Each palette int is given to a piece as its textureId and later passed to setColor, so
        // it acts as that piece's color.
        val palette = listOf( -0xffd9, -0x7052, -0xffa4 )

        val pieceList = mutableListOf<ConfettiPiece>()
        // Each row adds 9 pieces plus 8 offset pieces, 85 in all. Later rows start later (0.12 to
        // 0.44), lie at larger y and stop sooner (0.67 down to 0.55).
        pieceList.addAll( buildRow( random, palette, shaderProgram, 9, 0.12f, -0.60f, 0.05f, 0.67f ))
        pieceList.addAll( buildRow( random, palette, shaderProgram, 9, 0.20f, -0.32f, 0.05f, 0.64f ))
        pieceList.addAll( buildRow( random, palette, shaderProgram, 9, 0.28f, -0.04f, 0.05f, 0.61f ))
        pieceList.addAll( buildRow( random, palette, shaderProgram, 9, 0.36f, 0.24f, 0.05f, 0.58f ))
        pieceList.addAll( buildRow( random, palette, shaderProgram, 9, 0.44f, 0.52f, 0.05f, 0.55f ))

        // Shuffling sets the draw order and so which piece overlaps which; it uses the unseeded
        // default generator, unlike the layout.
        pieceList.shuffle()

        pieces = pieceList
    }

    /**
     * Every piece draws this same mesh; only the matrix and color change between draws.
     */
    override val shape get() = mesh

    override fun onDraw(time: Float) {
        // The texture is bound once per frame because all pieces share it.
        shaderProgram.setTexture( textureId )

        val filteredPieces = mutableListOf<ConfettiPiece>()
        for ( piece in pieces )
        {
            if ( piece.hasStarted( time ))
                filteredPieces.add( piece )
        }

        for ( piece in filteredPieces )
        {
            // The returned array is the piece's own buffer and is overwritten on its next call, so
            // it is used at once.
            val matrix = piece.getTransformMatrix( projectionMatrix, time )
            shaderProgram.setMatrix( matrix )
            shaderProgram.setColor( piece.getTextureId() )
            shape.drawAll()
        }
    }

    class ConfettiPiece(
            index: Int,
            private val startTime: Float,
            private val textureId: Int,
            x: Float,
            y: Float,
            private val animation: List<Waypoint>,
            shaderProgram: ConfettiProgram )
    {
        /**
         * Scratch matrix reused by every getTransformMatrix call, so no array is allocated per
         * frame.
         */
        private val matrix = FloatArray(16)

        fun getTextureId() = textureId

        fun hasStarted( time: Float ) = ( time >= startTime )

        fun getTransformMatrix( matrixViewport: FloatArray, time: Float ) : FloatArray
        {
            // Working on a copy leaves the shared projection matrix untouched for the other
            // pieces.
            matrixViewport.copyInto( matrix, 0, 0, matrix.size )

            val waypoint = AnimationMath.Interpolation
                    .interpolateWaypoint( animation, time, InterpolationOptions( true) )

            // move to the waypoint position and apply its scale
            Matrix.translateM( matrix, 0, waypoint.pos.x, waypoint.pos.y, 0f )
            // Scaling after translating leaves the offset itself unscaled; only the quad is
            // resized.
            Matrix.scaleM( matrix, 0, waypoint.scale.x, waypoint.scale.y, 1.0f )

            return matrix
        }
    }

    companion object
    {
        // Path: at time 0 the piece is speed*(startTime-0.04) before its center, reaches the
        // center at startTime, holds until stopTime and at time 1 is
        // speed*(1-stopPercent+startTime) past it. For startTime 0.12 and stopPercent 0.67 that is
        // 0.32 before and 1.8 after, with the hold ending between 0.67 and 0.72. Scale stays 0.90.
        private fun buildWaypoints( random: Random,
                                    startTime: Float,
                                    posCenter: PointF,
                                    stopPercent: Float ) : List<Waypoint>
        {
            val scale = 0.90f
            val speed = 4f
            val waypoints = mutableListOf<Waypoint>()

            // start position, offset from the center
            val topPos = PointF( posCenter.x, posCenter.y - speed * ( startTime - 0.04f ))
            waypoints.add( Waypoint( 0.00f, topPos, scale, 0f ))

            // reach the center at the start time
            waypoints.add( Waypoint( startTime, posCenter,  scale, 0f ))

            // stay at the center until a slightly randomized stop time
            val stopTime =  stopPercent + random.nextFloat()/20f

            waypoints.add( Waypoint(stopTime, posCenter, scale, 0f ))

            val bottomPos = PointF( posCenter.x, posCenter.y + speed * ( 1f - stopPercent + startTime ))
            waypoints.add( Waypoint( 1.00f, bottomPos, scale, 0f ))

            return waypoints
        }

        private fun createPiece( shaderProgram: ConfettiProgram,
                                 random: Random,
                                 textureId: Int,
                                 time: Float,
                                 position: PointF,
                                 stop: Float ) : ConfettiPiece
        {
            // Each piece built here gets start time 0, so hasStarted is true from time 0 onward;
            // the stagger lives only in the waypoints.
            return ConfettiPiece( 0, 0f, textureId, 0f, 0f, buildWaypoints( random,time, position, stop), shaderProgram )
        }

        // Spreads the pieces evenly in x from 1 + xShift down to -1 + xShift, spreads their start
        // times evenly over spawnDuration, and makes y slightly larger for larger x plus a jitter
        // below 1/15. countToCreate must be at least 2 because countToCreate - 1 is a divisor.
        private fun fillPieces( random: Random,
                                palette: List<Int>,
                                shaderProgram: ConfettiProgram,
                                countToCreate : Int,
                                startIndex: Int,
                                timeStart: Float,
                                spawnDuration: Float,
                                yPos: Float,
                                stopPercent: Float,
                                outList: MutableList<ConfettiPiece> )
        {
            // calculate shift in x for odd start indices
            val margin = 1f
            val xShift = (startIndex % 2 ) * 0.10f

            for ( i in 0 until countToCreate )
            {
                val shifted = countToCreate - i - 1
                // With 9 pieces, i = 0 gives shifted 8 and x = 1.0, and i = 8 gives x = -1.0; the
                // 8-piece call with xShift 0.10 runs from 1.1 down to -0.9.
                val xPos = ( margin * (shifted / (countToCreate-1).toFloat()) * 2f ) + xShift - margin
                // With spawnDuration 0.05 and 9 pieces, each step adds 0.00625, so the last piece
                // starts 0.05 after the first.
                val timeShifted = timeStart + ( spawnDuration / (countToCreate-1).toFloat() * i )
                val yShifted = yPos + (0.05f / countToCreate * shifted.toFloat()) + random.nextFloat()/15f
                val position = PointF( xPos, yShifted )
                // The palette index continues from startIndex, so the offset call starts one color
                // later and cycles through the three colors.
                val palettePos = ( startIndex + i ) % palette.size
                val piece = createPiece( shaderProgram, random, palette[palettePos], timeShifted, position, stopPercent )
                outList.add( piece )
            }
        }

        // Builds two lines: the given count at yPos, and one fewer shifted 0.10 in x at yPos +
        // 0.17. Note that this takes yPos before spawnDuration, while fillPieces takes them in the
        // opposite order.
        private fun buildRow( random: Random,
                              palette: List<Int>,
                              shaderProgram: ConfettiProgram,
                              countToCreate : Int,
                              timeStart: Float,
                              yPos: Float,
                              spawnDuration: Float,
                              stopPercent: Float ) : List<ConfettiPiece>
        {
            val pieces = mutableListOf<ConfettiPiece>()
            fillPieces( random, palette, shaderProgram, countToCreate, 0, timeStart, spawnDuration,
                        yPos, stopPercent, pieces )
            fillPieces( random, palette, shaderProgram, countToCreate - 1, 1,
                        timeStart, spawnDuration, yPos + 0.17f, stopPercent, pieces )
            return pieces
        }
    }
}

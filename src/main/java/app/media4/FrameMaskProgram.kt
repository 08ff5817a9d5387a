/*
 * Wraps a shader program that draws a shape through three transformed samplings of one texture.
 * Per pixel it chooses among transparent, black, the flat color, the texel times the color, or a
 * vertical gradient of the color. Callers set the four matrices with setMatrices, the color with
 * setColor and the texture with setTexture, while bind and unbind attach and detach the vertex
 * buffer around a draw. Uniform setters act on whichever program is in use, so this one must be
 * active when they run.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLES20.*
import app.gl.GlUtils
import app.gl.ShaderProgram

/**
 * The vertex shader maps each position through the three texture matrices to get sampling
 * coordinates. It sets gradient from clip-space y, so y -1 gives 0.667 and y 1 gives 1.0. The
 * fragment shader first tests the third sampling: alpha 0 gives uColor, and green above 0.6 or
 * exactly 0 gives texel times uColor. Only otherwise are the first two sampled. Their tests run in
 * order, so low alpha wins over black and black wins over white. Coordinates are clamped to 0..1,
 * so positions outside the texture take its edge texels.
 */
class FrameMaskProgram : ShaderProgram("\n    uniform mat4 u_Matrix;\n    uniform mat4 txt1Transform;\n    uniform mat4 txt2Transform;\n    uniform mat4 txt3Transform;\n    attribute vec4 aConfettiPosition;\n    varying vec2 vPos1;\n    varying vec2 vPos2;\n    varying vec2 vPos3;\n    varying float gradient;\n    void main()\n    {\n        gl_Position = u_Matrix * aConfettiPosition;\n        vPos1 = (txt1Transform * aConfettiPosition).xy;\n        vPos2 = (txt2Transform * aConfettiPosition).xy;\n        vPos3 = (txt3Transform * aConfettiPosition).xy;\n        gradient = (gl_Position.y + 1.0) / 6.0 + 0.66667;\n    }",
                                       "\n    precision mediump float;\n    uniform vec4 uColor;\n    uniform sampler2D uTextureUnit;\n    varying vec2 vPos1;\n    varying vec2 vPos2;\n    varying vec2 vPos3;\n    varying float gradient;\n    void main()\n    {\n        vec4 map3 = texture2D( uTextureUnit, clamp( vPos3, 0.0, 1.0 ) );\n        // 3rd frame should show white color inside not transparent\n        if( map3.a == 0.0 )\n        {\n            gl_FragColor = uColor;\n        }\n        // white and black parts of 3rd frame border\n        else if( map3.g > 0.6 || map3.g == 0.0 )\n        {\n            gl_FragColor = map3 * uColor;\n        }        \n        else\n        {\n            vec4 map1 = texture2D( uTextureUnit, clamp( vPos1, 0.0, 1.0 ) );\n            vec4 map2 = texture2D( uTextureUnit, clamp( vPos2, 0.0, 1.0 ) );\n            \n            // If any alpha=0, keep fragment transparent.\n            // If any is black, keep it black (black part of any frame)\n            // If any is white, use uColor\n            // Else, if both are gray, we are on area outside of any frame, so show gradient of color\n            //if( map1.a < 0.3 || map2.a < 0.3 || map1.g < 0.3 || map2.g < 0.3 || map1.g > 0.6 || map2.g > 0.6 )\n            if( map1.a < 0.3 || map2.a < 0.3 )\n                gl_FragColor =  vec4( 0.0, 0.0, 0.0, 0.0 );\n            else if( map1.g < 0.3 || map2.g < 0.3 )\n                gl_FragColor =  vec4( 0.0, 0.0, 0.0, 1.0 );\n            else if( map1.g > 0.6 || map2.g > 0.6 )\n                gl_FragColor =  uColor;\n            else\n                gl_FragColor =  uColor * vec4( gradient, gradient, gradient, 1.0 );\n        }        \n     }"), BufferBinder
{
    // Locations are looked up once at construction, so the names here must match the shader source
    // exactly.
    private val matrixLocation = GlUtils.getUniformLocation( handle, "u_Matrix" )
    private val txt1MatrixLocation = GlUtils.getUniformLocation( handle, "txt1Transform" )
    private val txt2MatrixLocation = GlUtils.getUniformLocation( handle, "txt2Transform" )
    private val txt3MatrixLocation = GlUtils.getUniformLocation( handle, "txt3Transform" )
    private val colorLocation = GlUtils.getUniformLocation( handle, "uColor" )
    private val textureUnitLocation = GlUtils.getUniformLocation( handle, "uTextureUnit" )
    private val positionLocation = GlUtils.getAttribLocation( handle, "aConfettiPosition" )

    override fun unbind() {
        GLES20.glBindBuffer(GL_ARRAY_BUFFER, 0)
        // Reverses bind: the array buffer is unbound and the position attribute disabled.
        glDisableVertexAttribArray( getPositionLocation() )
    }

    override fun bind(vertexDef: VertexDef, bufferId: Int) {
        glBindBuffer(GL_ARRAY_BUFFER, bufferId)

        glEnableVertexAttribArray( getPositionLocation() )
        // Reads two floats of position per vertex from offset 0; the stride comes from the vertex
        // definition, so any components stored after the position are stepped over.
        glVertexAttribPointer(
                getPositionLocation(),
                2, GL_FLOAT, false,
                vertexDef.getStride(), 0)
    }

    fun getPositionLocation() = positionLocation

    // Splits an ARGB int into 0..1 floats, e.g. a channel of 255 becomes 1.0 and 128 about 0.502.
    fun setColor( color: Int ) {
        glUniform4f( colorLocation,
                Color.red( color ).toFloat() / 255f,
                Color.green( color ).toFloat() / 255f,
                Color.blue( color ).toFloat() / 255f,
                Color.alpha( color ).toFloat() / 255f )
    }

    fun setMatrices( matrix: FloatArray, txt1MatrixLocation: FloatArray, txt2MatrixLocation: FloatArray, txt3MatrixLocation: FloatArray ) {
        glUniformMatrix4fv( matrixLocation, 1, false, matrix, 0 )

        // The parameters share the fields' names, so this. is what selects the stored uniform
        // locations; without it these calls would not compile.
        glUniformMatrix4fv( this.txt1MatrixLocation, 1, false, txt1MatrixLocation, 0 )
        glUniformMatrix4fv( this.txt2MatrixLocation, 1, false, txt2MatrixLocation, 0 )
        glUniformMatrix4fv( this.txt3MatrixLocation, 1, false, txt3MatrixLocation, 0 )
    }

    // Binds to whichever texture unit is currently active while the sampler always reads unit 0,
    // so unit 0 must be active when this runs.
    fun setTexture( textureId: Int )  {
        // Bind the texture to the active unit.
        glBindTexture(GL_TEXTURE_2D, textureId)

        // Assign 0 for GL_TEXTURE0
        glUniform1i(textureUnitLocation, 0)
    }
}

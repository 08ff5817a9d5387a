/*
 * Wraps a shader program built from VignetteShaderSources, looking up its uniform and attribute
 * locations once and exposing setters for them. bind points the position and UV attributes at a
 * vertex buffer, and unbind releases them again. The uniform setters write to whichever program is
 * current in GL, so this program must be in use before they are called.
 */
package app.media4

import android.graphics.Color
import android.opengl.GLES20
import app.gl.GlUtils
import app.gl.ShaderProgram

class ComicProgram : ShaderProgram( VignetteShaderSources.vertexShader, VignetteShaderSources.fragmentShader ), BufferBinder {


	fun setMatrix( matrix: FloatArray ) {
		GLES20.glUniformMatrix4fv(
			matrixLocation,
			1,
			false,
			matrix,
			0
		)
	}

	fun setTexture( texture: Int ) {
		// texture unit 0 is the only one sampled in the fragment shader
		GLES20.glBindTexture(
			GLES20.GL_TEXTURE_2D,
			texture
		)
		GLES20.glUniform1i(
			textureLocation,
			0
		)
	}

	override fun unbind() {
		GLES20.glBindBuffer(
			GLES20.GL_ARRAY_BUFFER,
			0
		)
		GLES20.glDisableVertexAttribArray( positionAttribute )
		GLES20.glDisableVertexAttribArray( uvAttribute )
	}

	override fun bind( vertexDef: VertexDef, bufferId: Int ) {

		GLES20.glBindBuffer(
			GLES20.GL_ARRAY_BUFFER,
			bufferId
		)

		GLES20.glEnableVertexAttribArray( positionAttribute )
		GLES20.glVertexAttribPointer(
			positionAttribute,
			2,
			GLES20.GL_FLOAT,
			false,
			vertexDef.getStride(),
			0
		)

		GLES20.glEnableVertexAttribArray( uvAttribute )
		// Both attributes use the same vertex stride, and UV starts 8 bytes in, so each vertex
		// needs at least four floats.
		GLES20.glVertexAttribPointer(
				uvAttribute,
			2,
			GLES20.GL_FLOAT,
			false,
			vertexDef.getStride(),
			8 // after the two position floats
		);
	}

	/**
	 * Splits an ARGB int into channels from 0 to 1: 0xff2299ff gives red 34/255 ≈ 0.13, green
	 * 153/255 = 0.6, blue 1 and alpha 1.
	 */
	fun setColor( color : Int ) {
		GLES20.glUniform4f(
			colorLocation,
			Color.red(color) / 255f,
			Color.green(color) / 255f,
			Color.blue(color) / 255f,
			Color.alpha(color) / 255f)
	}

	fun setVignette( enable: Boolean, scale: Float = 1f ) {
		GLES20.glUniform1i( vignetteLocation, if( enable ) 1 else 0 )
		GLES20.glUniform1f( vignetteSizeLocation, scale )
	}

	/**
	 * These are initialised in declaration order after the superclass constructor has run, so
	 * handle is already set here.
	 */
	private val matrixLocation         = GlUtils.getUniformLocation( handle, "u_Matrix" )
	private val colorLocation          = GlUtils.getUniformLocation( handle, "uColor" )
	private val textureLocation        = GlUtils.getUniformLocation( handle, "uTextureUnit" )
	private val vignetteLocation       = GlUtils.getUniformLocation( handle, "uVignette" )
	private val vignetteSizeLocation   = GlUtils.getUniformLocation( handle, "uVignetteSize" )

	// Vertex Attributes
	private val positionAttribute      = GlUtils.getAttribLocation( handle, "aConfettiPosition" )
	private val uvAttribute            = GlUtils.getAttribLocation( handle, "aUV" )

	fun getPositionAttribute() : Int {
		return positionAttribute
	}

	fun getUvAttribute() : Int {
		return uvAttribute
	}

}

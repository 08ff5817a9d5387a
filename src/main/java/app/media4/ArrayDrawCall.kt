/*
 * Issues one glDrawArrays call from a stored mode, first vertex and count; subclasses may override
 * getFirst.
 */
package app.media4

import android.opengl.GLES20

open class ArrayDrawCall( private val mode: Int, private val first: Int, private val count: Int ) : DrawCall {

	override fun draw() {
		GLES20.glDrawArrays( getMode(), getFirst(), getCount() )
	}

	override fun getMode() : Int = mode
	override fun getCount() : Int = count
	open fun getFirst() : Int = first
}

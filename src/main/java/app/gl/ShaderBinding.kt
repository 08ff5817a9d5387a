/*
 * Single-method contract, which ShaderProgram implements by making its program current.
 */
package app.gl

interface ShaderBinding {

    fun use()
}

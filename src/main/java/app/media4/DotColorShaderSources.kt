/*
 * Holds the GLSL source pair for a program that paints a flat color and blends a tinted texture
 * over it by the texel's alpha.
 */
package app.media4

object DotColorShaderSources {

    private val vertexShader = """
    uniform mat4 u_Matrix;
    attribute vec4 aConfettiPosition;
    attribute vec2 aUV;
    varying vec2 vPos;
    void main()
    {
        gl_Position = u_Matrix * aConfettiPosition;
        gl_Position.w = 1.0;
        vPos = aUV;
    }"""

    /**
     * A map.a of 0 gives uColor, 1 gives uDotColor times the texel, and 0.5 an even blend.
     */
    private val fragmentShader = """
    precision mediump float;
    uniform vec4 uColor;
    uniform vec4 uDotColor;
    uniform sampler2D uTextureUnit;
    varying vec2 vPos;
    void main()
    {
        vec4 map = texture2D( uTextureUnit, vPos );
        gl_FragColor = mix( uColor, uDotColor * map, map.a );
     }"""
    
    fun getFragmentShader() = fragmentShader

    fun getVertexShader() = vertexShader
}

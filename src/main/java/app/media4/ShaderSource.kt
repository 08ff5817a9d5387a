/*
 * GLSL for a textured, tinted draw. The vertex stage transforms aConfettiPosition by u_Matrix and
 * passes aUV on. The fragment stage samples the texture at UVs clamped to 0..1 and multiplies the
 * sample by uColor.
 */
package app.media4

val vertexSource: String
    get() = VERTEX_SOURCE

val fragmentSource
    get() = FRAGMENT_SOURCE

private val VERTEX_SOURCE = """
    uniform mat4 u_Matrix;
    attribute vec4 aConfettiPosition;
    attribute vec2 aUV;
    varying vec2 vPos;
    void main()
    {
        gl_Position = u_Matrix * aConfettiPosition;
        vPos = aUV;
    }"""

private val FRAGMENT_SOURCE = """
    precision mediump float;
    uniform vec4 uColor;
    uniform sampler2D uTextureUnit;
    varying vec2 vPos;
    void main()
    {
        vec4 map = texture2D( uTextureUnit, clamp( vPos, 0.0, 1.0 ) );
        gl_FragColor = map * uColor;
     }"""

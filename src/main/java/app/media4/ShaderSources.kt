/*
 * Holds GLSL source for a shader pair that textures geometry and tints it with a uniform color.
 */
package app.media4

object ShaderSources {
	private val vertexShader = """
    uniform mat4 u_Matrix;
    attribute vec4 aConfettiPosition;
    attribute vec2 aUV;
    varying vec2 vPos;
    void main()
    {
        gl_Position = u_Matrix * aConfettiPosition;
        //vPos = gl_Position.xy;
        vPos = aUV;
    }"""

	/**
	 * Adds uColor's rgb to the sampled color and keeps the texture's alpha, so uColor's alpha has
	 * no effect and white saturates every channel.
	 */
	private val fragmentShader = """
    precision mediump float;
    uniform vec4 uColor;
    uniform sampler2D uTextureUnit;
    varying vec2 vPos;
    void main()
    {
        vec4 map = texture2D( uTextureUnit, clamp( vPos, 0.0, 1.0 ) );
        gl_FragColor.rgb = map.rgb + uColor.rgb;
        gl_FragColor.a = map.a;
     }"""

	fun getFragmentShader() = fragmentShader
	fun getVertexShader() = vertexShader

}

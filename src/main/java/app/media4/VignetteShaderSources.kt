/*
 * Holds GLSL source for a textured, color-tinted shader with an optional vignette that raises
 * alpha with distance from the clip-space origin.
 */
package app.media4

internal object VignetteShaderSources {
    /**
     * Passes UVs through and hands the fragment stage the clip-space xy used for the vignette
     * distance.
     */
    private val vertexSource = """
    uniform mat4 u_Matrix;
    attribute vec4 aConfettiPosition;
    attribute vec2 aUV;
    varying vec2 vPos;
    varying vec2 vignettePos;
    void main()
    {
        gl_Position = u_Matrix * aConfettiPosition;
        vPos = aUV;
        vignettePos = gl_Position.xy;
    }"""
    /**
     * uColor.a blends the texture toward uColor: 0 keeps the texture and 1 gives the pure color.
     * With uVignette on, alpha is distance / uVignetteSize inside the radius and 1 beyond it; for
     * example, size 0.5 at distance 0.25 gives 0.5. A size of 0 gives alpha 1 everywhere, because
     * the >= test comes first.
     */
    private val fragmentSource = """
    precision mediump float;
    uniform vec4 uColor;
    uniform bool uVignette;
    uniform float uVignetteSize;
    uniform sampler2D uTextureUnit;
    varying vec2 vPos;
    varying vec2 vignettePos;
    void main()
    {
        vec4 map = texture2D( uTextureUnit, clamp( vPos, 0.0, 1.0 ) );
        float distance = length( vignettePos );
        vec4 c = mix( map, uColor, uColor.a );
        if( uVignette )
        {
            gl_FragColor = c;
            if( distance >= uVignetteSize )
            {
                gl_FragColor.a = 1.0;
            }
            else
            {
                gl_FragColor.a = mix( 0.0, 1.0, distance / uVignetteSize );
            }
        }
        else
        {
            gl_FragColor = c;
        }
     }"""

    val vertexShader: String
        get() = vertexSource

    val fragmentShader: String
        get() = fragmentSource
}

/*
 * Builds a four-stage image filter chain in a fixed order: a 3x3 convolution, a power filter at
 * 0.75, a saturation filter at 0, and a colour tint from 255 and three constant weights.
 */
package com.gallavio.alvelin

import colorfilters.ColorTintFilter
import colorfilters.SaturationFilter
import filterchain.FilterChain
import image.filters.ConvolutionFilter
import image.filters.PowerFilter

class AlveLinFilterFactory {
    fun createFilterChain() = FilterChain().apply {
        addFilter(ConvolutionFilter(createColorMatrix(1.0f)))
        addFilter(PowerFilter(0.75))
        addFilter(SaturationFilter(0f))
        addFilter(ColorTintFilter(
                255,
                LUMA_WEIGHTS[0],
                LUMA_WEIGHTS[1],
                LUMA_WEIGHTS[2]
        ))
    }

    /**
     * Only the fourth to sixth of the nine entries are non-zero, so factor 1.0 gives 0,0,0,
     * -1,1,1, 0,0,0.
     */
    private fun createColorMatrix(factor: Float) = floatArrayOf(
            0.0f, 0.0f, 0.0f,
            -factor, 1.0f, factor,
            0.0f, 0.0f, 0.0f
    )

    companion object {
        private val LUMA_WEIGHTS = arrayOf(0.438f, 0.258f, 0.078f)
    }
}

/*
 * Returns the default PixelFilter, which builds a colour histogram from pixels.
 */
package app.media4;

public class SamplerFactory {
	public static PixelFilter newSampler() {
		return new DefaultSampler();
	}

	public static class DefaultSampler implements PixelFilter
	{
	    @Override
	    public int[] apply(int size, int[] pixels)
	    {
	        return ColorHistogram.histogram(pixels, size, true);
	    }
	}
}

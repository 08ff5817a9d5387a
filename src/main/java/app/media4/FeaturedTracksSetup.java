/*
 * Builds a tone curve for a pixel filter and requests both gamma tables during construction.
 */
package app.media4;

public class FeaturedTracksSetup extends ToneCurveBuilder {

	public FeaturedTracksSetup(PixelFilter pixelFilter) {
		super(pixelFilter);
		GammaTables.getEncodeTable();
		GammaTables.getDecodeTable();
	}

	
}

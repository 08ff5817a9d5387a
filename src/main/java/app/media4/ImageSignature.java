/*
 * Hashes a bitmap after scaling it to 32 by 32 without filtering at construction, using one
 * ImageHasher shared by all instances; computeSignature logs and returns null if hashing throws.
 */
package app.media4;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;

import logging.Logger;

public class ImageSignature {
	private static ImageHasher hasher = new ImageHasher();
	
	private Bitmap scaledBitmap;
	
	public ImageSignature(Bitmap bmp) {
		scaledBitmap = Bitmap.createScaledBitmap(bmp, 32, 32, false);
	}
	
	public Signature computeSignature() {
		byte[] res;
		try {
			res = hasher.computeHash(scaledBitmap);
			return new Signature(res);
		} catch (Exception e) {
			Logger.logException("RP-PhotoCuration", "Unable to obtain phash.", e);
			return null;
		}
	}
}

package com.altarel.IMP.realtimes.engine;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.realtimes.compositor.ClipTrack;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;

import logging.Logger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PhotoExtractor
{
    /**
     * Scaling modes that can be used. AspectFill ensures that aspect ratio of original photo is maintained, but parts of the image might fall off out of texture. AspectFit ensures that
     * whole image area is fit in texture area but additional black areas might appear
     */
    public enum Scaling
    {
        aspectFit, aspectFill
    }

    public interface TextureReadyListener
    {
        public void onTextureReady(int texture);
    }

    /**
     * Guards reading the asset bytes in decodeBitmap.
     */
    private final Object lock = new Object();  // Semaphore Object monitor
    private Bitmap bitmap; // Variable to hold bitmap
    /**
     * Stays -1 until uploadToTexture succeeds.
     */
    private int textureId = -1; // Variable to hold texture index
    private int reqWidth;
    private int reqHeight;
    private int orientation; //the image's orientation
    /**
     * After loadImage this is the displayed size, swapped for 90 and 270 degree orientations.
     */
    private int width;
    private int height;
    private TextureReadyListener listener; // Listener to dispatch events when texture is loaded

    public PhotoExtractor(int outWidth, int outHeight, TextureReadyListener listener)
    {
        reqWidth = outWidth; // Save desired output width
        reqHeight = outHeight;
        this.listener = listener;
    }

    /**
     * Both ratios are image size over frame size; aspectFit takes the smaller, aspectFill the
     * larger. Example: a 4000x3000 image on a 1920x1080 frame gives 2.08 horizontally and 2.78
     * vertically. A null scaling throws.
     */
    public static float computeScale(Scaling scaling, int videoFrameWidth, int videoFrameHeight, int width, int height)
    {
        float vertScale = (float) height / videoFrameHeight; // Compute height scale
        float horizScale = (float) width / videoFrameWidth; // Compute width scale

        float scale;

        if( scaling == Scaling.aspectFit )
            scale = Math.min(vertScale, horizScale);
        else if( scaling == Scaling.aspectFill )
            scale = Math.max(vertScale, horizScale);
        else
            throw new RuntimeException("Scaling type not supported!");

        return scale;
    }

    /**
     * Picks a power-of-two decode divisor against a target 1.55 times the requested size. When the
     * image and target orientations differ, the image's long side is compared with the target's
     * long side. Example: a 1280x720 request gives a 1984x1116 target; a 4000x3000 photo tries 1,
     * 2, then 4, which yields 1000x750.
     */
    private static int computeInSampleSize(int width, int height, final int reqWidth, final int reqHeight)
    {
        int inSampleSize = 1;

        // Have at least 55% wiggle room for determining sample size!
        final int calculatedReqWidth = (int) (reqWidth * 1.55f);
        final int calculatedReqHeight = (int) (reqHeight * 1.55f);

        final long areaLimit = (calculatedReqWidth * calculatedReqHeight);
        // Square images count as landscape; a square request does too.
        final boolean isOriginalPortrait = height > width;
        final boolean isOutputPortrait = calculatedReqHeight > calculatedReqWidth;

        // Images already inside the target are decoded at full size with divisor 1.
        if( height > calculatedReqHeight || width > calculatedReqWidth )
        {
            long area = height * width;

            final boolean isExtreme = isExtremeAspect(width, height);

            // If image orientation is same as output orientation
            if( isOriginalPortrait == isOutputPortrait )
            {
                // Keep doubling until both dimensions fit in output
                do
                {
                    if( (height / inSampleSize) <= calculatedReqHeight && (width / inSampleSize) <= calculatedReqWidth )
                        break;

                    // Image is too big. Decrease image area by a factor of two
                    inSampleSize *= 2;
                    // Area tracks the pixel count at the current divisor. Only extreme-aspect
                    // images use it: they stop once it drops under the target area, even if one
                    // side still exceeds the target.
                    area /= 4;

                    // Extreme aspect images stop once their area gets below the limit, since they might need to fill both horizontal and vertical dimensions of texture
                } while( !isExtreme || area >= areaLimit );
            }
            else
            {
                // Keep doubling until both dimensions fit in output
                do
                {
                    // Orientations differ, so the target's width and height are swapped for the
                    // comparison.
                    if( (height / inSampleSize) <= calculatedReqWidth && (width / inSampleSize) <= calculatedReqHeight )
                        break;

                    // Image is too big. Decrease image area by a factor of two
                    inSampleSize *= 2;
                    area /= 4;

                    // Extreme aspect images stop once their area gets below the limit, since they might need to fill both horizontal and vertical dimensions of texture
                } while( !isExtreme || area >= areaLimit );
            }
        }

        Logger.debug("RP-RT-Engine", "Calculated inSampleSize: " + inSampleSize + " Meaning loaded image will be: " + (width / inSampleSize) + " x " + (height / inSampleSize) );

        return inSampleSize;
    }

    // Determines the number of bytes per pixel required for supplied bitmap config
    static int bytesPerPixel(Bitmap.Config config)
    {
        // Base bytes per pixel off bitmap config, we honestly don't care about anything else

        if( config == Bitmap.Config.ARGB_8888 ) return 4; // 4 bytes/pixel (32bits)
        else if(config == Bitmap.Config.RGB_565 ) return 2; // 2 bytes/pixel (16bits)
        else if(config == Bitmap.Config.ARGB_4444 ) return 2; // 2 bytes/pixel (16bits)
        else if(config == Bitmap.Config.ALPHA_8 ) return 1; // 1 byte/pixel (8bits)
        else return 1; // Default to 1 byte per pixel
    }

    public static int getExifOrientation(String filePath)
    {
        return readExifOrientation(filePath);
    }

    /**
     * Decodes from the descriptor's bytes when fd is set, otherwise from filePath. With both sizes
     * other than -1, it first reads only the bounds, then picks a divisor and, if it fits, decodes
     * into the held bitmap. With -1, no subsampling or reuse is set up. On OutOfMemoryError it
     * retries once with the divisor doubled; a second failure propagates.
     */
    private Bitmap decodeBitmap(AssetFileDescriptor fd, final String filePath, BitmapFactory.Options options, int outWidth, int outHeight) throws IOException
    {
        byte[] buf = null; // Initialize byte buffer
        int bufLen = -1; // Initialize length

        // Synchronized block
        synchronized( lock )
        {
            // Try to instantiate byte buffer from file descriptor
            if( fd != null )
            {
                // The whole asset is read into memory, so its length must fit in an int. The same
                // bytes serve both decode passes.
                bufLen = (int) fd.getLength(); // Get file length
                buf = new byte[bufLen]; // Allocate memory

                DataInputStream dis = new DataInputStream(fd.createInputStream()); // Map into input stream
                dis.readFully(buf); // Reads fully return after file into buffer buf
            }
        }

        // Determine subsample size
        if( outWidth != -1 && outHeight != -1 )
        {
            // First decode with inJustDecodeBounds=true to check dimensions
            options.inJustDecodeBounds = true; // Instructs decode methods to just return image size

            // If possible, load bitmap into same memory block
            options.inMutable = true;

            // inMutable, set above, keeps decoded bitmaps mutable so they can serve as inBitmap
            // for the next decode.
            if( fd != null )
                BitmapFactory.decodeByteArray(buf, 0, bufLen, options);
            else
                BitmapFactory.decodeFile(filePath, options);

            // This is the original, unsampled size; loadImage later overwrites these fields with
            // the displayed size.
            width = options.outWidth;
            height = options.outHeight;

            Logger.info("RP-RT-Engine", "Original image size (w/h):" + width + "  " + height);

            // Calculate inSampleSize
            options.inSampleSize = computeInSampleSize(width, height, outWidth, outHeight);

            Logger.info("RP-RT-Engine", "Loading image with subsampling factor = " + options.inSampleSize);

            // Must follow the bounds pass and the divisor choice, since the check reads outWidth,
            // outHeight and inSampleSize.
            if( canReuseBitmap(bitmap, options) )
            {
                Logger.debug("RP-RT-Engine", "Loading image using inBitmap (reusing previous allocation)");
                options.inBitmap = bitmap;
            }
            else
            {
                Logger.warn("RP-RT-Engine", "Loading image into newly allocated object");
                options.inBitmap = null;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
        }

        // inJustDecodeBounds is false here whenever the bounds pass ran, so this decode returns
        // pixels.
        try
        {
            // Decode bitmap with inSampleSize set

            if( fd != null )
                return BitmapFactory.decodeByteArray(buf, 0, bufLen, options);
            else
                return BitmapFactory.decodeFile(filePath, options);

        } catch( OutOfMemoryError e )
        {
            // Seriously, if we're out of memory we're out of memory, but let's try again with
            // an even more sub-sampled image, but only once...
            options.inSampleSize *= 2;

            // The doubled divisor stays in options, so the retry keeps any inBitmap chosen above.
            Logger.error("RP-RT-Engine", "WARNING! We're out of memory! Trying to downsample image and load it again. New inSampleSize=" + options.inSampleSize);

            if( fd != null )
                return BitmapFactory.decodeByteArray(buf, 0, bufLen, options);
            else
                return BitmapFactory.decodeFile(filePath, options);
        }
    }

    // Deletes texture with specified texture index
    public static void unloadTexture(int textureId)
    {
        // Needs the GL context the texture was created in; OpenGL ignores zero and unknown names.
        Logger.debug("RP-RT-Engine", "Unloading photo form texture. Texture index=" + textureId);

        int[] tex = new int[1]; // Allocate index
        tex[0] = textureId; // Store texture index

        GLES20.glDeleteTextures(1, tex, 0); // Delete texture
    }

    /**
     * Uses integer halving: 3000x1000 is extreme (1500 > 1000), 2000x1000 is not (1000 is not >
     * 1000).
     */
    public static boolean isExtremeAspect(int width, int height)
    {
        return width / 2 > height || height / 2 > width;
    }

    /**
     * From KitKat on, a bitmap can be reused when its allocation is large enough; the estimate
     * uses the candidate's config. Example: 4000x3000 at divisor 4 in ARGB_8888 needs 1000*750*4 =
     * 3,000,000 bytes. Earlier versions need an identical size and divisor 1. A null config gives
     * no size basis, so there is no reuse.
     */
    static boolean canReuseBitmap(Bitmap candidate, BitmapFactory.Options targetOptions)
    {
        if( candidate == null ) return false;
        if( candidate.getConfig() == null ) return false;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            // From Android 4.4 (KitKat) onward we can re-use if the byte size of
            // the new bitmap is smaller than the reusable bitmap candidate
            // allocation byte count.
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * bytesPerPixel(candidate.getConfig());

            Logger.debug("RP-RT-Engine", "New bitmap byteCount=" + byteCount + " currently allocated=" + candidate.getAllocationByteCount());

            return byteCount <= candidate.getAllocationByteCount();
        }

        // On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
        return candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1;
    }

    /**
     * Returns ORIENTATION_NORMAL when the tag is absent, undefined or unreadable, so callers only
     * see defined values.
     */
    private static int readExifOrientation(String filePath)
    {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try
        {
            ExifInterface ei = new ExifInterface(filePath);
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if( orientation == ExifInterface.ORIENTATION_UNDEFINED )
                orientation = ExifInterface.ORIENTATION_NORMAL;

        } catch( IOException e )
        {
            Logger.logException("RP-RT-Engine", "Unable to get image exif orientation", e);
        }

        return orientation;
    }

    /**
     * Must run on a thread with a current GL context. Each call creates a new texture from the
     * current bitmap; deleting it is left to unloadTexture.
     */
    public void uploadToTexture()
    {
        Logger.debug("RP-RT-Engine", "Applying bitmap to texture..");

        // Create texture
        int texHandles[] = new int[1]; // Allocate texture
        GLES20.glGenTextures(1, texHandles, 0); // Generate texture-object and store it the texture-handles array

        if( texHandles[0] != 0 ) // Succeeded?
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texHandles[0]); // Bind texture-handle
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR); // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR); // Set filtering
            // Clamp-to-edge and non-mipmap filters are what OpenGL ES 2.0 requires for
            // non-power-of-two textures, which decoded photos usually are.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE); // Set wrapping mode U
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE); // Set wrapping mode V

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0); // Load bitmap to texture
        }

        // Throw exception on error
        if( texHandles[0] == 0 )
            throw new RuntimeException("Error loading texture.");

        // Stored and reported only after a successful upload; a failed generation throws before
        // this.
        textureId = texHandles[0]; // Store index locally

        // Notify listener
        if( listener != null )
            listener.onTextureReady(textureId);

        Logger.debug("RP-RT-Engine", "Loading photo into texture complete. Texture index=" + textureId);
    }

    /**
     * Frees the bitmap if release was not called.
     */
    @Override
    protected void finalize() throws Throwable
    {
        release(); // Release

        super.finalize(); // Continue with finalize
    }

    /**
     * Exactly one source is used: an asset descriptor or a file path. EXIF orientation is read
     * only for paths; assets count as normal. Any decode exception is turned into a
     * RuntimeException naming the path.
     */
    public void loadImage(AssetFileDescriptor fd, String assetPath)
    {
        // This is a prerequisite, leave it here!
        if( (fd != null) && (assetPath != null) )
            throw new RuntimeException("Bitmap can be loaded either as asset or as file");

        if( fd != null )
            Logger.info("RP-RT-Engine", "Loading photo from asset " + fd.getFileDescriptor());
        else
            Logger.info("RP-RT-Engine", "Loading photo from " + assetPath);

        // Setting up options
        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inScaled = false; // Bind scaling false, don't need it

        //CHECK ORIENTATION
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        if( fd == null )
            orientation = PhotoExtractor.getExifOrientation(assetPath);

        try
        {
            bitmap = decodeBitmap(fd, assetPath, opt, reqWidth, reqHeight); // Decode bitmap
        }
        catch( Exception e )
        {
            e.printStackTrace();
            bitmap = null;
        }

        // Throw exception if we got no bitmap
        if( bitmap == null )
            throw new RuntimeException("Failed to load image: " + assetPath);

        // Swap the width and height if the image is rotated
        if( orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_270 )
        {
            // For 90 and 270 degree orientations, including the mirrored ones, the pixels stay
            // unrotated but width and height report the displayed size.
            height = bitmap.getWidth();
            width = bitmap.getHeight();
        }
        else
        {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }

        Logger.debug("RP-RT-Engine", "Image orientation detected = " + orientation);

        this.orientation = orientation;

        Logger.info("RP-RT-Engine", "(Scaled) texture size (w/h):" + width + "  " + height);

        Logger.debug("RP-RT-Engine", "Loading photo complete");
    }

    /**
     * Allocates one ARGB_8888 bitmap large enough for the biggest photo on the track. It uses the
     * same divisor rule as decodeBitmap, so later decodes can reuse it through inBitmap. Example:
     * a 4000x3000 photo with 1280x720 gives divisor 4 and a 1001x751 bitmap.
     */
    public void preallocateBitmap(ClipTrack cT, int W, int H)
    {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        final List<TrackSection> sections = cT.getSections();

        int maxSize = 0;
        int maxWidth = 0;
        int maxHeight = 0;

        for( final TrackSection tS : sections )
        {
            if( tS instanceof PhotoTrackSection) // If current source is a photo
            {
                final VisualTrackSection iTS = (PhotoTrackSection) tS;

                int isample = computeInSampleSize(iTS.getWidth(), iTS.getHeight(), W, H);

                // One extra pixel per side covers rounding in the decoder's division.
                final int newSize = (iTS.getWidth() / isample + 1) * (iTS.getHeight() / isample + 1);

                if (newSize > maxSize) //that's the largest image so far
                {
                    maxSize = newSize;
                    maxWidth = iTS.getWidth()/isample + 1; //hopefully this wil take care of roundoff
                    maxHeight = iTS.getHeight()/isample + 1;
                }
            }
        }

        // Tracks without photos leave the held bitmap untouched.
        if (maxSize == 0) //no images
        {
            Logger.warn("RP-RT-Engine", "No images detected on visual track " + cT.getId() + ". Will not preallocate image space");
        }
        else
        {
            // The logged byte count assumes 4 bytes per ARGB_8888 pixel.
            Logger.debug("RP-RT-Engine", "Largest image on visual track " + cT.getId() + " is w=" + maxWidth + " h=" + maxHeight + " size=" + maxSize*4);

            //preallocate
            Logger.debug("RP-RT-Engine", "Allocating interim bitmap for the first time");
            bitmap = Bitmap.createBitmap(maxWidth, maxHeight, conf);
        }
    }

    /**
     * Center-crops the held bitmap so the long side is aspectRatio times the short side, clamped
     * to the image. The crop is written as JPEG at quality 90 and replaces the held bitmap.
     * Example: 1000x750 with ratio 1.0 keeps 750x750 starting at x = 125.
     */
    public void cropAndSave(final String fileName, float aspectRatio)
    {
        if( bitmap == null ) return;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Figure out crop area
        int cropW = 0;
        int cropH = 0;
        int fx = 0;
        int fy = 0;

        // Square images take the portrait branch.
        if( w > h ) // Landscape
        {
            cropW = (int) (h * aspectRatio);
            if( cropW > w ) cropW = w;

            fx = (w - cropW) / 2; // Crop left and right sides

            cropH = h;
            fy = 0;
        }
        else
        {
            cropW = w;
            fx = 0;

            cropH = (int) (w * aspectRatio);
            if( cropH > h ) cropH = h;

            fy = (h - cropH) / 2; // Crop top and bottom sides
        }

        BufferedOutputStream outStream = null;

        try
        {
            // Crop image
            bitmap = Bitmap.createBitmap(bitmap, fx, fy, cropW, cropH);

            // Write crop to file
            outStream = new BufferedOutputStream(new FileOutputStream(fileName));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);

        } catch( FileNotFoundException e )
        {
            throw new RuntimeException("Failed to save image: " + fileName, e);
        }
        finally
        {
            if(outStream != null)
            {
                try
                {
                    outStream.close();
                } catch( IOException e ) { }
            }
        }

        // Write the orientation back into the saved file's EXIF data
        try
        {
            // The saved pixels are unrotated, so the stored orientation tag is what lets viewers
            // show them upright.
            final ExifInterface exif = new ExifInterface(fileName);
            exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf(orientation) );
            exif.saveAttributes();
        } catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Replaces any held bitmap, recycling it first.
     */
    public void createEmptyBitmap(int w, int h)
    {
        Logger.warn("RP-RT-Engine", "Loading empty bitmap...");

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        if( bitmap != null )
            if( !bitmap.isRecycled() )
                bitmap.recycle();

        bitmap = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap

        Logger.debug("RP-RT-Engine", "Loading photo complete");
    }

    // Returns the image's orientation
    public int getOrientation()
    {
        return orientation;
    }

    // Returns width
    public int getWidth()
    {
        return width;
    }

    // Manual release
    public void release()
    {
        // Recycles at most once; the field is cleared only when it recycles.
        if( bitmap != null )
            if( !bitmap.isRecycled() )
            {
                Logger.debug("RP-RT-Engine", "Releasing interim bitmap");
                bitmap.recycle();
                bitmap = null;
            }
    }
}

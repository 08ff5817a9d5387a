/*
 * Android implementation of the MediaUtils operations, built on a Context. It finds storage roots
 * and DCIM folders, looks up MediaStore rows and ids for files, reads audio metadata and video
 * durations, and makes thumbnails, video frames and resized copies of images. The thumbnail, frame
 * and resize methods all end the same way: a Bitmap is obtained (from a MediaStore thumbnail,
 * ThumbnailUtils, Glide or BitmapFactory), its final size is passed to the destination's
 * updateRatio, and saveBitmapToFile writes it as a JPEG to the path from the destination's
 * getName. Storage discovery chains getStorageRoots, findDcimDirectories and collectSubDirectories
 * to build the list of folders to scan. The static durationQueryEnabled flag is shared by all
 * instances and shortens later duration lookups once one of them has ended with zero. Several
 * methods block the calling thread with sleeps or blockingFirst.
 */
package android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.platform.PlatformEnvironmentProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.gallavio.client.source.PlaybackSpeed;
import com.gallavio.util.StringUtils;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.Pair;
import com.gallavio.util.Dimension;
import com.gallavio.util.Folder2;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jakewharton.rxrelay2.BehaviorRelay;

import common.Optional;

/**
 * Every method that queries a ContentResolver, reads resources or resolves uris goes through the
 * Context given at construction.
 */
public class AndroidMediaUtils extends MediaUtils {

    private static final String TAG = "AndroidMediaUtils";

    /**
     * Kept for the instance's lifetime. The constructor does not check it for null, but several
     * public methods do and throw IllegalStateException when it is missing.
     */
    private Context context;
    /**
     * Directory names that isScannableDirectory rejects. Directory names are lower-cased before
     * the lookup, so 'Screenshots' and 'SCREENSHOTS' are both excluded, together with everything
     * beneath them.
     */
    private static final Set<String> excludedFolders;

    static {
        excludedFolders = Sets.newHashSet(
                "facebook",
                "screenrecorder",
                "screenshots"
        );
    }

    public AndroidMediaUtils(Context context) {
        this.context = context;
    }

    /**
     * Keeps first-seen order and drops later duplicates. Vector.contains compares with equals, so
     * '/storage/x' and '/storage/x/' count as two different entries.
     */
    private void addUnique(Vector<String> paths, String p) {
        if (!paths.contains(p)) {
            paths.add(p);
        }
    }


    /**
     * The media store may report a video duration of 0, so the duration query is retried a few
     * times. Once a query ended with a duration of 0, the retries are skipped until the
     * application restarts.
     */
    private static boolean durationQueryEnabled = true;

    /**
     * Returns the number of faces found with confidence of at least 0.51, which is at most 10. It
     * returns -1 when the file is skipped, when it cannot be decoded or when detection throws, so
     * a caller can tell 'no faces' (0) apart from 'not checked' (-1).
     */
    public static int countFaces(String imagePath) {

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // FaceDetector.findFaces accepts only RGB_565 bitmaps, so the decode requests that
            // config up front.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            String path = StringUtils.toFilePath(imagePath);
            // Integer division truncates to whole megabytes. A 900 KB file gives 0 and is decoded,
            // while any file of 1 MB or more gives at least 1, exceeds 0.7 and is skipped.
            long fileSzMb = new File(path).length() / (1024 * 1024);
            if(fileSzMb > 0.7) {
                // to avoid memory issue we won't check for face in large file
                Log.traceLazy(TAG, AndroidMediaUtils::faceSkipLargeFileMessage);
                return -1;
            } else {
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            if(bitmap == null) {
                return -1;
            }

            // the face detector needs an even width
            if(bitmap.getWidth() % 2 == 1) {
                // Example: a 1001x800 bitmap becomes a 1000x800 copy, so the rightmost pixel
                // column is dropped.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            final int MAX_FACES = 10;
            FaceDetector fd;
            // findFaces fills the array from index 0 and leaves the unused slots null, which the
            // loop below skips.
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];

            fd = new FaceDetector(w, h, MAX_FACES);
            fd.findFaces(bitmap, faces);

            int retVal = 0;
            for(int i = 0; i < MAX_FACES; i++){
                if((faces[i] == null))
                    continue;
                FaceDetector.Face face = faces[i];
                // Faces below this confidence are found but are not counted.
                if(face.confidence() >= 0.51){
                    retVal += 1;
                }
            }

            return retVal;
        } catch (Exception e) {
            Log.errorLazy(TAG, AndroidMediaUtils::faceCheckFailedMessage, e);
            return -1;
        }
    }

    /**
     * Message builders like this one are passed to Log's lazy methods as lambdas or method
     * references instead of being concatenated at the call site.
     */
    private static String videoThumbnailNewApiMessage(String path) {
        return "Try to obtain a video thumbnail with newer API 8 way for file " + path;
    }

    /**
     * Decodes only the image header. BitmapFactory leaves outWidth and outHeight at -1 when the
     * file cannot be read, and those values go into the Pair unchanged.
     */
    private static Pair<Integer, Integer> getImageBounds(String src) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        return new Pair<Integer, Integer>(Integer.valueOf(options.outWidth), Integer
                .valueOf(options.outHeight));
    }

    /**
     * Returns a whole-number downsample factor taken from the smaller of the two ratios, so the
     * decoded size stays at least the target, and never below 1. Example: 4000x3000 to 1000x1000
     * gives ratios 4 and 3, so 3. 500x500 to 1000x1000 gives 0, which is raised to 1. A zero
     * target dimension makes the division throw ArithmeticException.
     */
    private static int computeSampleSize(int width, int height, int targetWidth,
            int targetHeight) {
        int widthRatio = width / targetWidth;
        int heightRatio = height / targetHeight;
        int scale = Math.min(widthRatio, heightRatio); // <= scale final image will be
                                                       // bigger than the size
        return Math.max(1, scale);
    }

    private static String requiringVideoIdMessage(String video_path) {
        return "Requiring id for video thumbnail " + video_path;
    }

    /**
     * Expects a '.' after the last '/'. Example: '/sdcard/Music/song.mp3' gives 'song'. Without
     * such a dot the end index comes before the start and substring throws.
     */
    private String getFileNameWithoutExtension(String filenameWithPath) {
        return filenameWithPath.substring(filenameWithPath.lastIndexOf('/') + 1,
                filenameWithPath.lastIndexOf('.'));
    }

    private static String cannotFindFileIdMessage(String video_path) {
        return "Cannot find id for file " + video_path;
    }

    /**
     * Only adds logging around findMediaUri. The result is null when neither volume yields a uri.
     */
    private Uri getMediaUriForFile(File f, Context ctx) {

        Uri mediaUri = findMediaUri(f, ctx);
        if (mediaUri != null) {
            Log.debugLazy(TAG, () -> resolvedUriMessage(mediaUri));
        } else {
            Log.infoLazy(TAG, AndroidMediaUtils::unresolvedContentUriMessage);
        }
        return mediaUri;
    }

    private static String videoProviderIdMessage(long id) {
        return "Video Media Provider id is " + id;
    }

    private static String externalStorageGuessMessage(String path) {
        return "guessing path of external storages: found " + path;
    }

    /**
     * Stops at the first volume that returns a uri. insertOrGetFileUri may insert a new row along
     * the way, so this lookup can change the media store.
     */
    private Uri findMediaUri(File f, Context ctx) {

        // first, check external than internal cart
        List<String> volumeNames = Arrays.asList("external", "internal");
        for (String volumeName : volumeNames) {
            Uri mediaUri = insertOrGetFileUri(f, ctx, volumeName);
            if (mediaUri != null) {
                return mediaUri;
            }
        }
        return null;
    }

    /**
     * Returns the name of the first genre in genresMap whose members include the file, or null.
     * HashMap key order is unspecified, so a file listed in several genres may get any one of
     * them.
     */
    private String findGenreForFile(File f, HashMap<String, String> genresMap) {
        String genre = null;
        Cursor genreCursor = null;
        for (String id : genresMap.keySet()) {
            Uri uri = genreMembersUri(id);
            // Runs one provider query per genre, so the cost grows with the number of genres in
            // the map.
            genreCursor = context.getContentResolver().query(uri, new String[] {
                MediaStore.Audio.Genres.Members.DATA
            }, MediaStore.Audio.Genres.Members.DATA + " LIKE ?", new String[] {
                f.getPath()
            }, null);

            if (genreCursor != null && genreCursor.getCount() != 0) {
                // The cursor is not null and the file is in the current genre.
                genre = genresMap.get(id);
                break;
            } else {
                // Closes each non-matching cursor before the next iteration reassigns the
                // variable. Only the matching cursor, or the last one tried, is left for the close
                // after the loop.
                if (genreCursor != null && !genreCursor.isClosed()) {
                    genreCursor.close();
                }
            }

        }

        if (genreCursor != null && !genreCursor.isClosed()) {
            genreCursor.close();
        }
        return genre;

    }

    /**
     * The id of the first genre the provider lists for the audio item, a key of queryGenresMap;
     * null when it lists none.
     */
    private String findGenreIdForAudio(int audioId) {
        String genreId = null;
        // Asks the external volume for the genres of a single audio item and keeps only the first
        // _ID returned.
        Cursor genreCursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.getContentUriForAudioId("external", audioId),
                new String[] { MediaStore.Audio.Genres._ID }, null, null, null);
        if (genreCursor != null && genreCursor.moveToFirst()) {
            genreId = genreCursor.getString(0);
        }
        if (genreCursor != null && !genreCursor.isClosed()) {
            genreCursor.close();
        }
        return genreId;
    }

    private static String bitmapDecodeFallbackMessage(String src) {
        return "Something went wrong in bitmap decoding. Using the original bitmap " + src;
    }

    /**
     * Builds a map from genre id to genre name out of the external genres table. It returns an
     * empty map when the cursor is null or has no rows, and findGenreForFile then finds nothing.
     */
    private HashMap<String, String> queryGenresMap() {
        final String[] genresProjection = new String[] {
            MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME
        };
        HashMap<String, String> genresMap = new HashMap<String, String>();

        Cursor genresCursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genresProjection, null, null, null);

        if (genresCursor != null && genresCursor.moveToFirst()) {
            do {
                genresMap.put(genresCursor.getString(0), genresCursor.getString(1));
            } while (genresCursor.moveToNext());
        }

        if (genresCursor != null && !genresCursor.isClosed()) {
            genresCursor.close();
        }

        return genresMap;
    }

    private static String metadataNotFoundFileMessage(File f) {
        return "Cannot find metadata from file: " + f;
    }

    private static String metadataNotFoundUriMessage(Uri uri) {
        return "Cannot find metadata from uri: " + uri;
    }

    /**
     * Looks up the image id by path, fetches the MICRO_KIND thumbnail for that id and scales it
     * into requiredWidth x requiredHeight. It returns null when the id is -1 or the provider gives
     * no thumbnail.
     */
    private Bitmap getImageThumbnail(Context context, String image_path, int requiredWidth, int requiredHeight) {

        Bitmap bm = null;
        Log.debugLazy(TAG, () -> requiringImageIdMessage(image_path));

        long Id = getMediaItemId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image_path);
        if (-1 == Id) {
            Log.debug(TAG, "Cannot find id for file " + image_path);

            return bm;
        }
        final long id_check = Id;
        Log.debugLazy(TAG, () -> imageProviderIdMessage(id_check));

        bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Id,
                MediaStore.Images.Thumbnails.MICRO_KIND, null);

        if (bm == null) {
            Log.debugLazy(TAG, () -> invalidImageBitmapMessage());
            return bm;
        }
        bm = scaleToFit(bm, requiredWidth, requiredHeight);
        return bm;
    }

    private static String refreshMediaMessage(String file) {
        return "refreshMediaProvider: " + file;
    }

    private static String scanRequestMessage(String path) {
        return "Requesting scan for file " + path;
    }

    /**
     * First tries src as a uri through the ContentResolver. Any exception from that attempt falls
     * back to opening src as a path through Folder2, whose own IOException propagates to the
     * caller.
     */
    private InputStream openInputStreamForPath(String src, Context c) throws IOException {
        InputStream uriInputStream;
        try {
            Uri toBeParsed= Uri.parse(src);
            uriInputStream = c.getContentResolver().openInputStream(toBeParsed);
        } catch (Exception e) {
            Log.debugLazy(TAG, () -> streamFallbackMessage(src));

            Folder2 fileRef = new Folder2(src);
            uriInputStream = fileRef.openInputStream();
        }
        return uriInputStream;
    }

    /**
     * Looks up the Files row whose DATA equals the absolute path on the named volume and returns
     * its uri. When no row matches but the file exists, it inserts a row holding only DATA and
     * returns the new uri, or null if the insert throws. A file that does not exist yields null
     * without any insert.
     */
    private Uri insertOrGetFileUri(File f, Context ctx, String volumeName) {
        String path = f.getAbsolutePath();

        Cursor cursor = ctx.getContentResolver().query(MediaStore.Files.getContentUri(volumeName),
                new String[] {
                    MediaStore.Files.FileColumns._ID
                }, MediaStore.Files.FileColumns.DATA
                        + "=? ", new String[] {
                    path
                }, null);

        // this can be null if the volume name doesn't match since it's a different sd card
        if (cursor != null && cursor.moveToFirst()) {
            // Builds the uri from the same volume's files table. Example: id 42 on 'external'
            // gives the external files content uri with '/42' appended.
            int photoId = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.Files.FileColumns._ID));
            return Uri.withAppendedPath(MediaStore.Files.getContentUri(volumeName),
                    "" + photoId);
        }

        if (f.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            Uri mediaUri = null;
            try {
                mediaUri = ctx.getContentResolver().insert(
                        MediaStore.Files.getContentUri(volumeName), values);
            } catch (Throwable t) {
                Log.errorLazy(TAG, AndroidMediaUtils::insertFailedMessage, t);
            }
            return mediaUri;
        }

        // we know the volume but we cannot create a media uri
        return null;

    }

    private static String resizingImageMessage(
            String source, PlaybackSpeed destinationDir, int width, int height, Context context
    ) {
        return "Resizing image " + source + " to destination " + destinationDir.getName()
                + " with new size " + width + "x" + height + " with context:" + context
                + " api level:" + Build.VERSION.SDK_INT;
    }

    /**
     * Tries ThumbnailUtils on the file first and scales its result. When that returns null, it
     * falls back to the media store path in getVideoThumbnail, which does its own scaling.
     */
    private Bitmap createVideoThumbnailBitmap(Context context, String src, int requiredWidth,
            int requiredHeight) {

        // targetWidth holds a thumbnail kind, not a width. It is MINI_KIND only when both sizes
        // exceed 96, so 200x150 gets MINI_KIND and 96x200 gets MICRO_KIND.
        int targetWidth = requiredWidth > 96 && requiredHeight > 96 ? MediaStore.Images.Thumbnails.MINI_KIND
                : MediaStore.Images.Thumbnails.MICRO_KIND;
        Log.traceLazy(TAG, () -> videoThumbnailNewApiMessage(src));

        Bitmap bm = ThumbnailUtils.createVideoThumbnail(src, targetWidth);
        if (bm == null) {
            Log.debugLazy(TAG, () -> createThumbnailFallbackMessage());

            bm = getVideoThumbnail(context, src, requiredWidth, requiredHeight);
        } else {
            bm = scaleToFit(bm, requiredWidth, requiredHeight);
        }
        return bm;
    }

    /**
     * Returns null when the path has no id in the external video table or the provider returns no
     * thumbnail. The thumbnail kind is chosen by the same rule as in createVideoThumbnailBitmap.
     */
    private Bitmap getVideoThumbnail(Context context, String video_path, int requiredWidth,
            int requiredHeight) {
        Bitmap bm = null;
        Log.debugLazy(TAG, () -> requiringVideoIdMessage(video_path));

        long Id = getMediaItemId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video_path);
        if (-1 == Id) {
            Log.debugLazy(TAG, () -> cannotFindFileIdMessage(video_path));

            return bm;
        }
        final long id_check = Id;
        Log.debugLazy(TAG, () -> videoProviderIdMessage(id_check));

        int targetWidth = requiredWidth > 96 && requiredHeight > 96 ? MediaStore.Images.Thumbnails.MINI_KIND
                : MediaStore.Images.Thumbnails.MICRO_KIND;
        bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Id,
                targetWidth, null);

        if (bm == null) {
            Log.debugLazy(TAG, () -> invalidVideoBitmapMessage());
            return bm;
        }

        bm = scaleToFit(bm, requiredWidth, requiredHeight);
        return bm;
    }

    /**
     * Derives one storage root from each app-specific external files directory and skips null
     * entries. Example: /storage/emulated/0/Android/data/<package>/files, climbed four parents,
     * gives /storage/emulated/0.
     */
    private Collection<String> getExternalStorageRoots() {
        List<String> externalStorageRoots = new ArrayList<>(0);
        try {
            File[] externalStorageFiles = ContextCompat.getExternalFilesDirs(context, null);
            // A null parent along the way throws NullPointerException, which the catch below
            // absorbs. Roots added before that point stay in the list.
            for (File f : externalStorageFiles) {
                if (f != null) {
                    // go up four levels from the app specific files directory to the storage root

                    String externalMediaDir = f.getParentFile().getParentFile()
                            .getParentFile().getParentFile().getPath();
                    externalStorageRoots.add(externalMediaDir);
                    Log.debugLazy(TAG, () -> externalStorageGuessMessage(externalMediaDir));

                }
            }
        } catch (Exception e) {
            // Ignore: we will have to live with the internal storage only.
            Log.infoLazy(TAG, AndroidMediaUtils::sdCardPathGuessFailedMessage);
        }
        return externalStorageRoots;
    }

    /**
     * Formats a size as '(w, h)', for example '(4000, 3000)', for the OutOfMemoryError message in
     * resizeImage.
     */
    private String formatSize(int width, int height) {
        return "(" + width + ", " + height + ")";
    }

    /*
     * Mechanism used to know if the bitmap of a drawable is not already recycled
     */
    public static boolean isValidBitmap(BitmapDrawable bitmapDrawable) {
        // Also returns false when the drawable holds no bitmap. A null drawable argument throws
        // NullPointerException.
        return bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled();
    }

    private static String rotatingImageMessage(int rotation) {
        return "Rotating image of " + rotation;
    }

    /**
     * A directory qualifies only when depth is below the limit, it is an existing directory, it is
     * neither hidden nor dot-prefixed, and its lower-cased name is not in excludedFolders.
     */
    private boolean isScannableDirectory(File dir, int depth, int maxRecursionDepth) {
        return (depth < maxRecursionDepth) && dir != null && dir.isDirectory() && !dir.isHidden() && !dir.getName().startsWith(".") && !excludedFolders.contains(dir.getName().toLowerCase());
    }

    private static String saveToFileMessage(String filename) {
        return "saveToFile: " + filename;
    }

    private static String videoFrameMessage(String src, PlaybackSpeed destinationDir, int width,
            int height) {
        return "Creating frame from video " + src + " to destination " + destinationDir.getName()
                + " with new size " + width + "x" + height;
    }

    private static String resolvedUriMessage(Uri mediaUri) {
        return "resolved content uri to " + mediaUri;
    }

    /**
     * Decodes and center-crops the image file to the given ratio.
     * @param destinationRatio width divide by height, original dimension are
     *            cropped to obtain such size, e.g: 16 / 9 or 4 / 3
     */
    public static Bitmap decodeCenterCrop(String imagePath, float destinationRatio) {
        float left = 0f, top = 0f;

        Pair<Integer, Integer> bounds = getImageBounds(imagePath);
        int width = bounds.getFirst().intValue();
        int height = bounds.getSecond().intValue();
        float right = width;
        float bottom = height;

        float imageRatio = right / bottom;

        int roundedNewWidth = width;
        int roundedNewHeight = height;

        // Wide case. For a 2000x1000 image with ratio 16/9 (about 1.78), imageRatio 2 is larger,
        // so the width becomes round(1.78*1000) = 1778 and the block below trims 111 pixels from
        // each side.
        if(imageRatio > destinationRatio) {
            roundedNewWidth = Math.round(destinationRatio * height);
        } else if(imageRatio < (1/destinationRatio)) {
            roundedNewHeight = Math.round(destinationRatio * width);
        }
        if(imageRatio > destinationRatio) {
            float cut = (width - roundedNewWidth) * 0.5f;
            left += cut;
            right -= cut;
        } else if (imageRatio < (1/destinationRatio)) {
            float cut = (height - roundedNewHeight) * 0.5f;
            top += cut;
            bottom -= cut;
        }

        Bitmap ret = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // For 2000x1000 cropped to 1778x1000, both ratios are 1, so sampling stays at 1. Only
            // images at least twice the crop size in both directions are sampled down.
            options.inSampleSize = computeSampleSize(width, height, roundedNewWidth, roundedNewHeight);

            // The region decoder reads only the crop rectangle. If anything in this block throws,
            // the fallback decodes the whole uncropped file with the same options, so that result
            // keeps the image's own ratio.
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imagePath, false);
            ret = decoder.decodeRegion(new Rect((int)left, (int)top, (int)right, (int)bottom) , options);
                    
        } catch (Exception e) {
            Log.errorLazy(TAG, () -> bitmapDecodeFallbackMessage(imagePath), e);
            ret = BitmapFactory.decodeFile(imagePath, options);
        }

        return ret;
    }

    /**
     * Returns the CD track number tag read through the uri, such as '3/12', or defaultValue when
     * the tag is absent or the retriever throws anything.
     */
    private String extractMetadataFromUri(Uri uri, String defaultValue) {
        String ret = defaultValue;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            if (mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) != null) {
                String retrievedData = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                mediaMetadataRetriever.release();
                ret = retrievedData;
            }
        } catch (Throwable t) {
            // no info found, keep the default value
            Log.infoLazy(TAG, () -> metadataNotFoundUriMessage(uri));
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Works like extractMetadataFromUri, except that the retriever reads directly from the file
     * path.
     */
    private String extractMetadataFromFile(File f, String defaultValue) {
        String ret = defaultValue;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(f.getPath());
            if (mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) != null) {
                String retrievedData = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                mediaMetadataRetriever.release();
                ret = retrievedData;
            }
        } catch (Throwable t) {
            // no info found, keep the default value
            Log.infoLazy(TAG, () -> metadataNotFoundFileMessage(f));
            ret = defaultValue;
        }
        return ret;
    }

    private static String dcimFoundMessage(String dcimDir) {
        return "Found DCIM directory: " + dcimDir;
    }

    /**
     * Builds '<external genres uri>/<id>/members', the table that lists the audio items of one
     * genre.
     */
    private Uri genreMembersUri(String id) {
        return Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI
                .toString() + "/" + id + "/members");
    }

    private static String dcimRootNotFoundMessage(String rootPath) {
        return "Cannot find DCIM directory from " + rootPath;
    }

    /**
     * Retrieves the item id of the item stored on given file system path
     */
    private long readItemIdFromProvider(Uri mediaContentUri, Context ctx, String filepath) {
        if (Log.isLoggable(2)) {
            Log.debug(TAG, "readItemIdFromMediaProvider: " + filepath);
        }

        long itemId = -1;
        String mediaStoreId = MediaStore.MediaColumns._ID;
        String file = MediaStore.MediaColumns.DATA;
        String[] projection = new String[] {
                mediaStoreId, file
        };
        // Matches the DATA column exactly. The Images column constant names the same DATA column
        // used in the projection, so the selection also works for the video table passed by
        // getVideoThumbnail.
        String selection = MediaStore.Images.ImageColumns.DATA + "=?";
        String[] toBeMatched = new String[] {
            filepath
        };

        Cursor cursor = ctx.getContentResolver().query(mediaContentUri, projection, selection,
                toBeMatched, null);
        // A null cursor yields -1, the same value as 'no matching row'.
        if (cursor == null) {
            if (Log.isLoggable(2)) {
                Log.debug(TAG, "Null cursor for file " + filepath);
            }
            return itemId;
        }

        // When several rows share the path, the first row's id is used. No rows leaves -1.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int idColIdx = cursor.getColumnIndexOrThrow(mediaStoreId);
            itemId = cursor.getLong(idColIdx);
        }
        cursor.close();

        return itemId;
    }

    private static String cannotFindDcimMessage(String path) {
        return "Cannot find DCIM directory from " + path;
    }

    private static String dcimDirectoryNotFoundMessage(String rootPath) {
        return "DCIM directory not found from " + rootPath;
    }

    /**
     * Maps the provider placeholder '<unknown>' and the string '0' to null, so a duration of '0'
     * also becomes null.
     */
    private String nullIfUnknown(String artistName) {
        return "<unknown>".equals(artistName) || "0".equals(artistName) ? null : artistName;
    }

    /**
     * Keeps the aspect ratio by fixing the longer side to its requested size and deriving the
     * other. Example for 96x96: 200x100 gives height 100*96/200 = 48, so 96x48, and 100x200 gives
     * width 96*100/200 = 48, so 48x96. Square bitmaps take the else branch. Returns null for null
     * input or when scaling throws.
     */
    private Bitmap scaleToFit(Bitmap bm, int width, int height) {
        if (bm == null) {
            return null;
        }
        Bitmap ret = null;
        try {
            if (bm.getWidth() > bm.getHeight()) {
                height = bm.getHeight() * width / bm.getWidth();
            } else {
                width = height * bm.getWidth() / bm.getHeight();
            }
            ret = Bitmap.createScaledBitmap(bm, width, height, true);
        } catch (Exception e) {
            Log.errorWithException(TAG, "Cannot resize bitmap to new size " + width + "x" + height, e);
        }

        return ret;
    }

    private static String mediaItemIdMessage(String localPath) {
        return "getMediaItemIdFromProvider: " + localPath;
    }

    /**
     * Returns source unchanged when rotation is 0. Otherwise it returns a new rotated bitmap and
     * recycles source, so callers must use only the returned reference.
     */
    private Bitmap rotateBitmap(int rotation, Bitmap source) {
        if (rotation != 0) {
            final int rotationValue = rotation;
            Log.traceLazy(TAG, () -> rotatingImageMessage(rotationValue));

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotatedSource = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source
                    .getHeight(), matrix, true);
            source.recycle();
            source = rotatedSource;
        }
        return source;
    }

    private static String foundIdMessage(long Id, String localPath) {
        return "Found id " + Id + " for file " + localPath;
    }

    /**
     * Writes bm as a JPEG at quality 50 to filename through Folder2. It returns false for a null
     * bitmap, an empty filename, or an IOException while opening or writing. An opened stream is
     * closed in finally, and a failing close is only logged and does not change the result.
     */
    private boolean saveBitmapToFile(Bitmap bm, String filename) {
        Log.traceLazy(TAG, () -> saveToFileMessage(filename));

        if (bm == null) {
            Log.debugLazy(TAG, () -> nullSourceBitmapMessage());

            return false;
        }

        if (TextUtils.isEmpty(filename)) {
            Log.debugLazy(TAG, () -> nullDestinationFileMessage());

            return false;
        }

        OutputStream out = null;
        try {
            Folder2 destFile = new Folder2(filename);
            out = destFile.openOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
        } catch (IOException e) {
            Log.errorLazy(TAG, AndroidMediaUtils::saveFileFailedMessage, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.errorLazy(TAG, AndroidMediaUtils::closeOutputStreamFailedMessage, e);
                }
            }
        }
        return true;
    }

    private static String searchingMusicMessage(Uri uri) {
        return "Searching music metadata for uri " + uri;
    }

    /**
     * Uses the same aspect rule as scaleToFit, but with no null check and no catch. Example:
     * 3000x2000 to width 1000 gives height 2000*1000/3000 = 666 by integer division.
     */
    private Bitmap scaleBitmap(Bitmap bm, int width, int height) {

        int bmWidth, bmHeight;
        if (bm.getWidth() > bm.getHeight()) {
            bmWidth = width;
            bmHeight = bm.getHeight() * bmWidth / bm.getWidth();
        } else {
            bmHeight = height;
            bmWidth = bmHeight * bm.getWidth() / bm.getHeight();
        }

        return Bitmap.createScaledBitmap(bm, bmWidth, bmHeight, true);
    }

    /**
     * Returns null for null or empty input. For 'n/total' or 'n\total' it returns the part before
     * the separator, so '3/12' gives '3'.
     */
    private String parseTrackNumber(String trackNumber) {
        if (trackNumber == null || trackNumber.equals("")) {
            return null;
        }
        if (trackNumber.contains("/")) {
            return trackNumber.substring(0, trackNumber.indexOf("/"));
        } else if (trackNumber.contains("\\")) {
            return trackNumber.substring(0, trackNumber.indexOf("\\"));
        }

        // drop everything up to the first '0', unless that '0' is the last character
        boolean zeroNotFound = true;
        int i = 0;
        // Traced examples: '05' stops at index 0 with i = 1 and returns '5'. '12' runs to the end
        // and is returned whole. For '10' the '0' is the last character, so i equals the length
        // and '10' is returned. The empty check above keeps charAt(0) from throwing.
        do {
            if (trackNumber.charAt(i) == '0') {
                zeroNotFound = false;
            }
            i++;
        } while (i < trackNumber.length() && zeroNotFound);

        if (i == trackNumber.length()) {
            return trackNumber;
        } else {
            return trackNumber.substring(i);
        }
    }

    private static String requiringImageIdMessage(String image_path) {
        return "Requiring id for image thumbnail " + image_path;
    }

    private static String imageProviderIdMessage(long id_check) {
        return "Image Media Provider id is " + id_check;
    }

    private static String streamFallbackMessage(String src) {
        return "Stream cannot be opened as a uri" + src
                + " trying the fallback as a file ";
    }

    private static String fileProviderFailedMessage(Exception e) {
        return "unable to resolve uri for a file using file provider, got exception " + e + " "
                + e.getMessage() + ", trying using the contentprovider ";
    }

    private static String durationFoundMessage(Uri uri, long duration) {
        return "Found duration for video " + uri.toString() + ": " + duration;
    }

    private static String waitingDurationMessage(int attempt) {
        return "Waiting some time before a new recalculation of video duration " + attempt;
    }

    /*************************************************************************************/
    /********************************** MediaUtils ***************************************/
    /*************************************************************************************/

    public Bitmap getAlbumCover(String filepath) {
        if (Log.isLoggable(2)) {
            Log.debug(TAG, "Searching album cover for file " + filepath);
        }
        if (StringUtils.isNullOrEmpty(filepath)) {
            return null;
        }

        try {
            String canAddPrefix = filepath;
            if (filepath.contains("file://")){
                canAddPrefix = filepath.replace("file://", "");
            }
            ContentResolver res = context.getContentResolver();
            String[] cursor_cols = new String[] {
                MediaStore.Audio.AudioColumns.ALBUM_ID
            };
            Cursor cursor = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols,
                    MediaStore.Audio.AudioColumns.DATA + " LIKE ?", new String[] {
                        canAddPrefix
                    }, null);

            /* search for album according to the selection. */
            int album_id = -1;
            // A null cursor throws here, and the outer catch turns that into a null result.
            if (cursor.moveToFirst()) {
                album_id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                cursor.close();
            }

            if (album_id == -1) {
                if (Log.isLoggable(2)) {
                    Log.debug(TAG, "No cover art matches album");
                }
                return null;
            }
            

            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(albumArtUri, album_id);
            // Open an input stream to the image
            InputStream is;
            try {
                is = res.openInputStream(uri);
            } catch (IOException e) {
                if (Log.isLoggable(2)) {
                    Log.debug(TAG, "Cannot find cover for album: " + album_id);
                }
                return null;
            }
            return new BitmapDrawable(is).getBitmap();
        } catch (Throwable t) {
            if (Log.isLoggable(1)) {
                Log.error(TAG, "Failure while trying to display cover art");
            }
        }
        return null;
    }

    /**
     * Keeps the order of the input roots and drops those whose lookup returns null or empty. An
     * empty result is logged differently for an empty input and for roots with no match.
     */
    public Vector<String> findDcimDirectories(Vector<String> path) {
        Vector<String> result = new Vector<String>();

        if (path != null && path.size() > 0) {

            for (String elem : path) {
                String foundDir = findDcimDirectory(elem);
                if (StringUtils.isNotNullOrEmpty(foundDir)) {
                    result.add(foundDir);
                }
            }
        }

        if (result.size() == 0) {
            if (path == null || path.size() == 0) {
                Log.debugLazy(TAG, () -> dcimRootEmptyMessage());

            } else {
                Log.debugLazy(TAG, () -> dcimNotFoundForPathsMessage());
            }
        }
        return result;
    }

    /**
     * Looks for a DCIM entry in rootPath, matching names case-insensitively, and creates one when
     * none is listed. In both cases it makes sure a Camera folder exists inside. It returns null
     * when rootPath is empty, is not an existing directory, or cannot be listed. If several names
     * match, such as 'DCIM' and 'dcim', the last one listed wins.
     */
    public String findDcimDirectory(String rootPath) {
        boolean foundDcimDir = false;
        String ret = null;
        String dcimDir = null;

        if (StringUtils.isNullOrEmpty(rootPath)) {
            Log.debugLazy(TAG, () -> dcimRootEmptyNoPathMessage());
            return null;
        }

        File rootDir = new File(rootPath);

        // Check if the root directory exists
        if (rootDir.exists() && rootDir.isDirectory()) {
            String[] allDir = rootDir.list();
            if (allDir != null) {
                for (String d : allDir) {
                    if ("DCIM".equalsIgnoreCase(d)) {
                        // Uses the name as it appears on disk, so a folder named 'dcim' yields
                        // rootPath/dcim.
                        dcimDir = rootPath + File.separator + d;
                        final String foundDir = dcimDir;
                        Log.infoLazy(TAG, () -> dcimFoundMessage(foundDir));

                        foundDcimDir = true;
                    }
                }

                // if we haven't found any DCIM dir we create it
                if (!foundDcimDir) {
                    Log.infoLazy(TAG, () -> dcimCreatingMessage());


                    dcimDir = rootPath + File.separator + "DCIM";
                    File dirFile = new File(dcimDir);
                    dirFile.mkdirs();
                }

                File cameraDir = new File(dcimDir + File.separator + "Camera");
                // create an embedded camera dir too if it is missing
                if (dcimDir.contains("DCIM") && !cameraDir.exists()){
                    cameraDir.mkdirs();
                }

            } else {
                Log.debugLazy(TAG, () -> dcimRootNotFoundMessage(rootPath));
            }
        } else {
            Log.debugLazy(TAG, () -> cannotFindDcimMessage(rootPath));
        }

        ret = dcimDir;
        if (StringUtils.isNullOrEmpty(ret)) {
            Log.debugLazy(TAG, () -> dcimDirectoryNotFoundMessage(rootPath));
        }

        return ret;
    }

    /**
     * Returns the provider _ID for localPath in mediaContentUri, or -1 when there is none. It
     * throws IllegalStateException when the instance has no context.
     */
    public long getMediaItemId(Uri mediaContentUri, String localPath) {
        Log.debugLazy(TAG, () -> mediaItemIdMessage(localPath));

        long Id;
        if (null == context) {
            throw new IllegalStateException("Context is null");
        }

        Id = readItemIdFromProvider(mediaContentUri, context, localPath);
        final long foundId = Id;
        Log.debugLazy(TAG, () -> foundIdMessage(foundId, localPath));

        return Id;
    }

    /**
     * Works in two passes. A bounds-only decode feeds calculateSampleSize, the full decode uses
     * that power-of-two sample, and scaleBitmap then sets the exact size. It returns null when the
     * file cannot be decoded or memory runs out.
     */
    public Bitmap decodeScaledBitmap(int width, int height, String imagePath) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opts);
            opts.inSampleSize = calculateSampleSize(opts, width, height);
            opts.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(imagePath, opts);
            if(bm != null) {
                bm = scaleBitmap(bm, width, height);
            }
        } catch (OutOfMemoryError e) {
            Log.errorLazy(TAG, () -> scaleBitmapFailedMessage(), e);
            return null;
        }
        return bm;
    }

    /**
     * Doubles the sample while halving again would still leave both sides at or above the request.
     * Example: 4000x3000 to 1000x700 goes to 2 (2000>=1000, 1500>=700), then to 4 (1000>=1000,
     * 750>=700), then stops at 500<1000, giving 4.
     */
    private int calculateSampleSize(BitmapFactory.Options opts, int width, int height) {
        int heightRatio = opts.outHeight;
        int widthRatio = opts.outWidth;
        int sampleSize = 1;
        while ((widthRatio/sampleSize/2)>=width && (heightRatio/sampleSize/2)>=height) {
            sampleSize = sampleSize * 2;
        }
        return sampleSize;

    }

    @Override
    public File getCacheDirectory() {
        return this.context.getCacheDir();
    }

    @Override
    public File getDownloadDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Returns true only on API 29 and above, when the resolver opens a typed asset descriptor for
     * any mime type. Below API 29, for empty input, or on any Throwable, it returns false.
     */
    @Override
    public boolean isAccessibleContentUri(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            return false;
        }
        Uri uri = Uri.parse(path);
       try {
           if (Build.VERSION.SDK_INT >= 29 && context.getContentResolver().openTypedAssetFile(uri, "*/*", null, null) != null) {
               return true;
           }
       } catch (Throwable t) {
           // ignored
       }
       return false;
    }

    /**
     * Returns true whenever openInputStream does not throw, including when it returns null. A
     * stream that did open is closed straight away.
     */
    public boolean canOpenUri(Uri uri) {
        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            return false;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Calls StorageManager.getVolumeList, and StorageVolume getPath and isRemovable, by
     * reflection, and returns the path of the first removable volume. A null path or no removable
     * volume gives an empty Optional. Any reflection failure is logged and also gives an empty
     * Optional.
     */
    @Override
    public Optional<String> guessExternalSdCardPath() {
        StorageManager mStorageManager = ((StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE));
        String storageVolumeClazz = "android.os.storage.StorageVolume";
        try {
            Class<?> storageVolumeClass = Class.forName(storageVolumeClazz);
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClass.getMethod("getPath");
            Method isRemovable = storageVolumeClass.getMethod("isRemovable");
            Object volumeList = getVolumeList.invoke(mStorageManager);

            final int length = Array.getLength(volumeList);
            for (int i = 0; i < length; i++) {
                Object storageVolume = Array.get(volumeList, i);
                String path = (String) getPath.invoke(storageVolume);
                boolean mountPointRemovable = (Boolean) isRemovable.invoke(storageVolume);
                if (mountPointRemovable) {
                    return Optional.ofNullable(path);
                }
            }
        } catch (Exception e) {
            Log.errorWithException(TAG, "Error while guessing external sdcard path: ", e);
        }
        return Optional.empty();
    }

    /**
     * Delegates to scanMediaFile, so the caller blocks for about 200 ms.
     */
    @Override
    public void refreshMediaProvider(String path) {
        this.scanMediaFile(this.context, path);
    }

    /**
     * Both sizes come from dimension resources that are already converted to pixels for the
     * device.
     */
    @Override
    public Dimension getThumbnailSize() {
        return new Dimension(context.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_width),
                context.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_height));
    }

    /**
     * Fills MusicInfo in three steps. The genre comes from a membership search across all genres.
     * Title, artist, album and duration come from the audio row matched by path. The track comes
     * from the file's own tag, with the row's TRACK as fallback. When no row matches, only the
     * genre and a title built from the file name are set.
     */
    @Override
    public MediaSourceHandler.MusicInfo getMusicMetadataFromFile(File f) {
        if (Log.isLoggable(2)) {
            Log.debug(TAG, "Searching music metadata of file " + f);
        }
        HashMap<String, String> genresMap = queryGenresMap();

        MediaSourceHandler.MusicInfo retInfo = new MediaSourceHandler.MusicInfo();
        retInfo.genre = findGenreForFile(f, genresMap);

        Uri baseUri = MediaStore.Audio.Media.getContentUriForPath(f.getPath());
        String[] projection = new String[] {
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK
        };
        Cursor cursor = context.getContentResolver().query(baseUri,
                projection,
                MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[] {
                        f.getPath()
                },
                null);

        if (cursor != null && cursor.moveToFirst()) {
            retInfo.title = nullIfUnknown(cursor.getString(
                    cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            retInfo.artist = nullIfUnknown(cursor.getString(
                    cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            retInfo.album = nullIfUnknown(cursor.getString(
                    cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            retInfo.duration = nullIfUnknown(cursor.getString(
                    cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));

            // Read the track number with the MediaMetadataRetriever, falling back to the provider's value
            retInfo.track = parseTrackNumber(nullIfUnknown(extractMetadataFromFile(f, cursor
                    .getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)))));
        } else {
            // No provider entry found: use the file name as title.
            retInfo.title = getFileNameWithoutExtension(f.getPath());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (Log.isLoggable(2)) {
            Log.debug(TAG, "Metadata of the file " + retInfo.title + ": " + retInfo.album
                    + ", " + retInfo.artist + ", " + retInfo.duration
                    + ", " + retInfo.track + ", " + retInfo.genre);
        }

        return retInfo;
    }

    /**
     * Throws IllegalStateException when the context is null. Otherwise it saves the provider
     * thumbnail scaled to width x height, after reporting its size through updateRatio. It returns
     * false when there is no thumbnail or saving fails.
     */
    @Override
    public boolean createImageThumbnail(String imagePath, int width, int height, PlaybackSpeed destinationDir) {

        if (null == context) {
            throw new IllegalStateException("Context is null");
            
        }

        Bitmap bm = null;
        bm = getImageThumbnail(context, imagePath, width, height);
        if (bm != null) {
            destinationDir.updateRatio(bm.getWidth(), bm.getHeight());
            return saveBitmapToFile(bm, destinationDir.getName());
        }
        return false;

    }

    /**
     * findDcimDirectory creates missing DCIM and Camera folders on each storage root, so calling
     * this method can create directories.
     */
    @Override
    public Vector<String> getDcimDirectories() {
        Vector<String> rootDir = getStorageRoots();
        return findDcimDirectories(rootDir);
    }


    /**
     * Builds a new mutable list on each call, so callers may change it without affecting other
     * callers.
     */
    @Override
    public List<String> getKnownCameraFolders() {
        List<String> dcimDirOnImplemented = new ArrayList<>();
        dcimDirOnImplemented.add("Camera");
        dcimDirOnImplemented.add("100ANDRO");
        dcimDirOnImplemented.add("100MEDIA");
        return dcimDirOnImplemented;
    }

    @Override
    public Dimension getPreviewSize() {
        return new Dimension(context.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width),
                context.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_height));
    }

    /**
     * Reads an image, resizes it, rotates it if needed and saves it to the destination.
     * Returns false if the image cannot be read or decoded.
     */
    @Override
    public boolean resizeImage(
            String source, int requestedWidth, int requestedHeight, int rotation, PlaybackSpeed destinationDir, Context myContext
    ) {
        Log.debugLazy(TAG, () -> resizingImageMessage(source, destinationDir, requestedWidth,
                requestedHeight, myContext));

        BitmapFactory.Options options = null;
        Bitmap bm = null;
        int actualImageWidth = 0;
        int actualImageHeight = 0;
        int scale = 1;
        InputStream is = null;

        try {
            // Decode bitmap with inJustDecodeBounds=true to check dimensions
            options = new BitmapFactory.Options();
            // This first pass reads only the dimensions but consumes the stream. That is why a
            // second stream is opened below for the real decode.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;


            is = openInputStreamForPath(source, myContext);
           
            // we gracefully fail if the out of memory exception is thrown.
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            Log.debugLazy(TAG, () -> streamDecodedMessage());

            actualImageWidth = options.outWidth;
            actualImageHeight = options.outHeight;

            // Set size to read image only if required
            boolean resizeNeeded = actualImageWidth < requestedWidth
                    || actualImageHeight < requestedHeight;
            // Halves while both halved sides stay above the request. Example: 4000x3000 to
            // 1000x700 gives scale 2 (1500>700, 2000>1000), then stops because 1000>1000 fails, so
            // the decode yields 2000x1500.
            while (!resizeNeeded && actualImageHeight / (scale * 2) > requestedHeight
                    && actualImageWidth / (scale * 2) > requestedWidth) {
                scale *= 2;
            }

            // Decode bitmap with inSampleSize set and resize it to exact size
            is = openInputStreamForPath(source, myContext);
           
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = scale;
            options.inPurgeable = true;
            bm = BitmapFactory.decodeStream(is, null, options);
            is.close();

            if (bm == null) {
                return false;
            }

            if (Log.isLoggable(3)) {
                Log.trace(TAG, "Decoded image size " + bm.getWidth() + "x" + bm.getHeight()
                        + " (sample size " + scale + ")");
            }

            // Continuing the example: neww = 2000*700/1500 = 933 and newh = 1500*1000/2000 = 750.
            // Since 933 < 1000, the bitmap becomes 1000x750. Each branch scales so that neither
            // side ends up smaller than requested.
            if (bm.getHeight() > requestedHeight && bm.getWidth() > requestedWidth) {

                int neww = bm.getWidth() * requestedHeight / bm.getHeight();
                int newh = bm.getHeight() * requestedWidth / bm.getWidth();// new height

                if (Log.isLoggable(3)) {
                    Log.trace(TAG, "newh/oldh = " + (requestedHeight * 1D / bm.getHeight())
                            + " neww/oldw " + (requestedWidth * 1D / bm.getWidth()));
                }

                if (neww >= requestedWidth) {
                    // This branch runs only when both decoded sides exceed the request. That
                    // cannot happen when resizeNeeded is true, since the sample is then 1, so the
                    // filter flag passed here is always false.
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bm, neww, requestedHeight,
                            resizeNeeded);
                    bm.recycle();
                    bm = newBitmap;
                } else {
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bm, requestedWidth, newh,
                            resizeNeeded);
                    bm.recycle();
                    bm = newBitmap;
                }
                if (Log.isLoggable(3)) {
                    Log.trace(TAG,
                            "Resized image size " + bm.getWidth() + "x" + bm.getHeight());
                }
            } else {
                Log.debugLazy(TAG, () -> noResizeNeededMessage());

            }

            // Only positive angles rotate, and negative values are ignored. rotateBitmap recycles
            // the unrotated bitmap and returns the replacement.
            if (rotation > 0) {
                bm = rotateBitmap(rotation, bm);
            }

            // Reports the final size after resizing and rotation, so a 90 degree turn swaps the
            // width and height given to updateRatio.
            destinationDir.updateRatio(bm.getWidth(), bm.getHeight());

            boolean result = saveBitmapToFile(bm, destinationDir.getName());
            bm.recycle();
            return result;

        } catch (IOException e) {
            Log.errorLazy(TAG, AndroidMediaUtils::imageThumbnailFailedMessage, e);
            return false;
        } catch (OutOfMemoryError e) {
            Log.errorLazy(TAG, AndroidMediaUtils::outOfMemoryMessage, e);
            // Rethrows with both sizes in the message, for example 'Error resizing bitmap from
            // (4000, 3000) to (1000, 700)'.
            throw new OutOfMemoryError("Error resizing bitmap from "
                    + formatSize(actualImageWidth, actualImageHeight) + " to "
                    + formatSize(requestedWidth, requestedHeight));
        } finally {
            // Closes any stream still open after an early exit. On the normal path the stream was
            // already closed above.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.errorLazy(TAG, () -> closeStreamFailedMessage(), e);
                }
            }
        }
    }

    /**
     * Rounds half up by adding 0.5 before truncating. Example: 3 dp at density 1.5 gives 4.5 + 0.5
     * = 5 px.
     */
    public int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }

    /**
     * Lists the subfolders of every DCIM directory down to four levels below it, each parent
     * before its children. The DCIM folders themselves are not part of the result.
     */
    @Override
    public Vector<String> getScanningDirectories() {
        Vector<String> ret = new Vector<>();

        Vector<String> scanningDirs = getDcimDirectories();
        if (scanningDirs == null || scanningDirs.isEmpty()) {
            return ret;
        }

        for (String d : scanningDirs) {
            ret.addAll(collectSubDirectories(new File(d), 0, 5));
        }

        return ret;
    }

    /**
     * Walks depth-first. A subfolder at level k is added only while k is below maxRecursionDepth,
     * so with 5, levels 1 to 4 are collected. Excluded, hidden or dot-prefixed folders are skipped
     * along with everything under them.
     */
    private Vector<String> collectSubDirectories(File dir, int level, int maxRecursionDepth) {
        Vector<String> ret = new Vector<>();
        if (isScannableDirectory(dir, level, maxRecursionDepth)) {
            File[] subDirs = dir.listFiles(pathname -> pathname.isDirectory());
            if (subDirs != null) {
                for (File sub : subDirs) {
                    if (isScannableDirectory(sub, level + 1, maxRecursionDepth)) {
                        ret.add(sub.getPath());
                        ret.addAll(collectSubDirectories(sub, level + 1, maxRecursionDepth));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns the duration of the media item stored in the given file.
     */
    @Override
    public Long getDurationFromFile(File f) {
        if (null == context) {
            throw new IllegalStateException("Context is null");
            
        }
        // Resolving the uri can insert a Files row for an existing file that is not yet indexed.
        // When no uri results, getDurationFromUri returns null.
        Uri mediaUri;
        mediaUri = getMediaUriForFile(f, context);
        return getDurationFromUri(mediaUri);
    }

    /**
     * Connects with no client callback, waits a fixed 200 ms, and requests a scan only if the
     * connection is up by then. Otherwise nothing is scanned and nothing is reported. The
     * connection is disconnected in finally whenever it was created.
     */
    public void scanMediaFile(Context context, String file) {
        final String path = file;
        Log.traceLazy(TAG, () -> refreshMediaMessage(path));

        MediaScannerConnection msc = null;
        try {
            msc = new MediaScannerConnection(context, null);
            msc.connect();
            // give the scanner service some time to connect
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            if (msc.isConnected()) {
                Log.debugLazy(TAG, () -> scanRequestMessage(path));
                msc.scanFile(path, null);
            }
        } catch (Exception e1) {
            // Something went wrong while connecting to the MediaScannerService.
            Log.errorLazy(TAG, AndroidMediaUtils::scanFileFailedMessage, e1);
        } finally {
            if (msc != null) {
                msc.disconnect();
            }
        }
    }

    /**
     * Get media file duration from uri
     */
    @Override
    public Long getDurationFromUri(Uri uri) {
        final Uri contentUri = uri;

        // Returns null only for a null uri. A null cursor, a uri with no rows, or an
        // SQLiteException all yield 0 instead.
        if (null == uri) {
            // manage gracefully
            return null;
        }
        
        // Makes at most three attempts, with a one-second sleep after each zero reading. A lasting
        // zero therefore costs about three seconds the first time. Once durationQueryEnabled is
        // false, a zero reading ends the loop after a single query.
        long retDuration = 0L;
        Cursor dataCursor = null;
        /*
         * The duration is sometimes reported as 0, so reading it is retried a few times.
         */
        for (int i=1; i<4; i++) {
            String[] queryColumns = new String[] {
                    MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DURATION
            };
            try {
                dataCursor = context.getContentResolver().query(contentUri, queryColumns, null, null, null);
                if (dataCursor == null) {
                    Log.debugLazy(TAG, () -> nullCursorMessage());
                    break;
                }

                if (dataCursor.getCount() == 0) {
                    dataCursor.close();
                    Log.debugLazy(TAG, () -> noItemsForUriMessage());
                    break;
                }

                dataCursor.moveToFirst();
                retDuration = dataCursor.getLong(dataCursor
                        .getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION));
                final long duration_check = retDuration;
                Log.debugLazy(TAG, () -> durationFoundMessage(contentUri, duration_check));

                // Any positive value ends the loop at once and leaves the shared flag unchanged.
                if (retDuration > 0L) {
                    // If we found a value different than '0'
                    break;
                }

                if (!durationQueryEnabled) {
                    // No need to retry
                    break;
                }

                // We need to wait a bit to give the time to the MediaStore
                // indexer to update the metadata
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                final int iterator_check = i;
                Log.traceLazy(TAG, () -> waitingDurationMessage(iterator_check));


            } catch (SQLiteException e) {
                Log.errorLazy(TAG, AndroidMediaUtils::videoDurationFailedMessage, e);
                break;
            } finally {
                // Closes this attempt's cursor before the next iteration reassigns dataCursor.
                if (dataCursor != null && !dataCursor.isClosed()) {
                    dataCursor.close();
                }
            }
        }
        // Every way out with 0, including a null cursor or a uri with no rows, turns off retries
        // for all instances until the process restarts.
        if (retDuration == 0L) {
            Log.debugLazy(TAG, () -> durationQueryAvoidMessage());

            durationQueryEnabled = false;
        }
        return retDuration;
    }

    @Override
    public boolean createThumbnailFromUri(Uri uri, int width, int height, PlaybackSpeed destinationDir) {

        // Glide loads the uri center-cropped to width x height, and its callbacks pass the bitmap,
        // or an empty value on failure, back through the relay.
        if (null == context) {
            throw new IllegalStateException("Context is null");
        }
        Bitmap bitmap = null;
        // BehaviorRelay keeps its latest value, so blockingFirst still receives it when the
        // callback fires before the wait begins.
        BehaviorRelay<Optional<Bitmap>> rxBitmap = BehaviorRelay.create();
        ((RequestBuilder) Glide.with(context)
                .asBitmap()
                .load(uri)
                .centerCrop())
                .into(new CustomTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(
                            Bitmap resource,
                            Transition<? super Bitmap> transition
                    ) {
                        rxBitmap.accept(Optional.of(resource));
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        rxBitmap.accept(Optional.empty());
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
        // blockingFirst blocks this thread until a callback above calls accept with a bitmap, or
        // with none when the load fails. If no callback fires, this call never returns. The
        // bitmap also sets the width and height used below.
        bitmap = rxBitmap.blockingFirst().orElse(null);
        if (bitmap == null) {
            return false;
        }
        destinationDir.updateRatio(bitmap.getWidth(), bitmap.getHeight());
        return saveBitmapToFile(bitmap, destinationDir.getName());
    }

    @Override
    public boolean isExistingLocalFile(String videoPath) {
        if (StringUtils.isNullOrEmpty(videoPath)) {
            return false;
        }
        if (videoPath.startsWith("file://")) {
            String strippedPath = videoPath.substring("file://".length());
            File file = new File(strippedPath);
            return file.exists() && !file.isDirectory();
        }
        return false;
    }

    /**
     * Logs before checking the context, and a null context then throws IllegalStateException. The
     * frame comes from createVideoThumbnailBitmap, followed by updateRatio and saveBitmapToFile.
     * It returns false when no bitmap is produced.
     */
    @Override
    public boolean createVideoFrame(String videoPath, final int width, final int height, PlaybackSpeed destinationDir) {
        final String src = videoPath;
        Log.debugLazy(
                TAG, () -> videoFrameMessage(src, destinationDir, width, height)
        );

        Bitmap bm = null;
        if (null == context) {
            throw new IllegalStateException("Context is null");
            
        }
        bm = createVideoThumbnailBitmap(context, videoPath, width, height);
        if (bm != null) {
            destinationDir.updateRatio(bm.getWidth(), bm.getHeight());
            return saveBitmapToFile(bm, destinationDir.getName());
        }
        return false;
    }

    /**
     * Tries FileProvider first, with the platform's authority. Any exception, such as a file
     * outside the provider's configured paths, falls back to a media store uri, which may insert a
     * row or be null.
     */
    @Override
    public Uri getUriForFile(File file) {
        Uri result = null;
        try {
            result = FileProvider.getUriForFile(context, PlatformEnvironmentProvider.getFileProviderAuthority(), file);
        } catch (Exception e) {
            Log.infoLazy(TAG, () -> fileProviderFailedMessage(e));
            result = getMediaUriForFile(file, context);
        }
        return result;
    }

    /**
     * Returns null only when a Throwable occurs; a uri with no row gives an empty MusicInfo.
     * Unlike the file variant, the genre is found from the item's own _ID through
     * findGenreIdForAudio and then named through the genres map.
     */
    @Override
    public MediaSourceHandler.MusicInfo getMusicMetadataFromUri(Uri uri) {
        Log.debugLazy(TAG, () -> searchingMusicMessage(uri));

        HashMap<String, String> genresMap = queryGenresMap();
        MediaSourceHandler.MusicInfo ret = new MediaSourceHandler.MusicInfo();

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media._ID

        };
        Cursor cursor = null;
        boolean errored = false;
        try {
            cursor = context.getContentResolver().query(uri,
                    projection,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                ret.title = nullIfUnknown(cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                ret.artist = nullIfUnknown(cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                ret.album = nullIfUnknown(cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                ret.duration = nullIfUnknown(cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));

                // The track number from the provider is the fallback when the
                // MediaMetadataRetriever cannot read it.
                String trackNumber = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
                // The value read from the uri's tag wins, and the provider's TRACK is used only
                // when the tag is missing or unreadable.
                trackNumber = extractMetadataFromUri(uri, trackNumber);
                ret.track = parseTrackNumber(nullIfUnknown(trackNumber));

                // A null genre id gives a null lookup, because HashMap accepts null keys.
                ret.genre = nullIfUnknown(genresMap.get(findGenreIdForAudio(cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.Media._ID)))));
            }

        } catch (Throwable t) {
            Log.errorLazy(TAG, AndroidMediaUtils::musicInfoErrorMessage, t);
            errored = true;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (errored) {
            // unable to read music info
            return null;
        }
        return ret;
    }

    /**
     * Opens /proc/mounts on every API level, so failing to open it switches to the fixed fallback
     * list even on newer systems. On API 23 and above only the primary external storage directory
     * comes from the system, while older versions parse each mount line. App-specific roots are
     * then appended and duplicates removed, keeping the first-seen order.
     */
    @Override
    public Vector<String> getStorageRoots() {

        BufferedReader bufferedReader = null;
        Vector<String> storagevector = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));

            String line;

            List<String> storageList = new ArrayList<String>();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                storageList.add(Environment.getExternalStorageDirectory().getPath());
            } else {
                try {
                    while ((line = bufferedReader.readLine()) != null) {

                        // Each mount line reads 'device mountpoint type options ...', and the
                        // second token is the mount point. Lines mentioning vfat or /mnt are
                        // checked as candidates from vold block devices, excluding secure, asec,
                        // obb, device-mapper and tmpfs mounts.
                        if (line.contains("vfat") || line.contains("/mnt")) {
                            StringTokenizer tokens = new StringTokenizer(line, " ");
                            // skip the device name
                            tokens.nextToken();

                            String mountPoint = tokens.nextToken();
                            if (mountPoint.equals(Environment.getExternalStorageDirectory().getPath())) {
                                storageList.add(mountPoint);
                            } else if (line.contains("/dev/block/vold")
                                    && !line.contains("/mnt/secure")
                                    && !line.contains("/mnt/asec")
                                    && !line.contains("/mnt/obb")
                                    && !line.contains("/dev/mapper")
                                    && !line.contains("tmpfs")) {
                                if (mountPoint.contains("/mnt/media_rw")) {
                                    // Example: /mnt/media_rw/sdcard1 is reported as
                                    // /storage/sdcard1.
                                    mountPoint = mountPoint.replace("/mnt/media_rw", "/storage");
                                }
                                storageList.add(mountPoint);
                            }
                        } else {
                            // Other lines count only when their mount point is the primary
                            // external storage directory. A line with fewer than two tokens
                            // throws, and the catch below stops parsing while keeping the roots
                            // found so far.
                            StringTokenizer tokens = new StringTokenizer(line, " ");
                            // skip the device name
                            tokens.nextToken();

                            String mountPoint = tokens.nextToken();
                            if (mountPoint.equals(Environment.getExternalStorageDirectory().getPath())) {
                                storageList.add(mountPoint);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.errorWithException(TAG, "error reading mount points", e);
                }
            }

            List<String> internalAndExternal = storageList;
            // Appends to the same list rather than a copy, so the mount-derived roots come first
            // and win the deduplication below.
            internalAndExternal.addAll(getExternalStorageRoots());
            Vector<String> uniqueStorage = new Vector<String>(internalAndExternal.size());
            for (int x = 0; x < internalAndExternal.size(); x++) {
                
                if (Log.isLoggable(3)) {
                    Log.trace(TAG, "SD compatible storage founded: " + internalAndExternal.get(x));
                }
                addUnique(uniqueStorage, internalAndExternal.get(x));
            }
            storagevector = uniqueStorage;

        } catch (IOException e) {
            // mount points cannot be read, fall back to well-known storage paths
            storagevector = new Vector<>();
            // Fallback order: /mnt/emmc, then primary external storage, then its external_sd
            // folder, each added only if it exists as a directory.
            File emuStorage = new File("/mnt/emmc");
            if (emuStorage.exists() && emuStorage.isDirectory()) {
                addUnique(storagevector, "/mnt/emmc");
            }
            File externalStorage = Environment.getExternalStorageDirectory();
            if (externalStorage.exists() && externalStorage.isDirectory()) {
                addUnique(storagevector, externalStorage.getPath());
                File externalSDDir = new File(externalStorage, "external_sd");
                if (externalSDDir.exists() && externalSDDir.isDirectory()) {
                    addUnique(storagevector, externalSDDir.getPath());
                }
            }

        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }

        
        return storagevector;
    }

    private static String insertFailedMessage() {
        return "Failed to insert item to files media store";
    }

    private static String nullCursorMessage() {
        return "Null cursor for gived uri";
    }

    private static String noItemsForUriMessage() {
        return "No items for given uri";
    }

    private static String videoDurationFailedMessage() {
        return "Failed to retrieve video duration";
    }

    private static String durationQueryAvoidMessage() {
        return "Cannot get videos duration, avoid multiple queries";
    }

    private static String createThumbnailFallbackMessage() {
        return "Cannot create video thumbnail, back to previous way";
    }

    private static String invalidVideoBitmapMessage() {
        return "Invalid video bitmap, it's null";
    }

    private static String sdCardPathGuessFailedMessage() {
        return "unable to guess external sd card path.";
    }

    private static String scanFileFailedMessage() {
        return "Cannot to scan file";
    }

    private static String streamDecodedMessage() {
        return "Stream decoded to bitmap";
    }

    private static String noResizeNeededMessage() {
        return "picture does not need to be resized";
    }

    private static String imageThumbnailFailedMessage() {
        return "Cannot create image thumbnail";
    }

    private static String outOfMemoryMessage() {
        return "OutOfMemoryError";
    }

    private static String closeStreamFailedMessage() {
        return "Cannot close input stream";
    }

    private static String faceSkipLargeFileMessage() {
        return "Skipping face recognition on large file to avoid memory issue";
    }

    private static String nullSourceBitmapMessage() {
        return "Cannot save image, null source bitmap";
    }

    private static String faceCheckFailedMessage() {
        return "Error checking the image for face: return -1";
    }

    private static String nullDestinationFileMessage() {
        return "Cannot save image, null destination file";
    }

    private static String saveFileFailedMessage() {
        return "Cannot save file";
    }

    private static String closeOutputStreamFailedMessage() {
        return "Cannot close output stream";
    }

    private static String unresolvedContentUriMessage() {
        return "unable to resolve content uri for given file, returning null";
    }

    private static String dcimRootEmptyMessage() {
        return "DCIM directories not found because root path is empty";
    }

    private static String dcimNotFoundForPathsMessage() {
        return "DCIM directories not found for the given paths";
    }

    private static String dcimCreatingMessage() {
        return "DCIM directory was not found, creating it";
    }

    private static String dcimRootEmptyNoPathMessage() {
        return "DCIM directory not found because root path is empty";
    }

    private static String musicInfoErrorMessage() {
        return "Error getting music info";
    }

    private static String invalidImageBitmapMessage() {
        return "Invalid video bitmap, it's null";
    }

    private static String scaleBitmapFailedMessage() {
        return "Cannot scale bitmap";
    }
}

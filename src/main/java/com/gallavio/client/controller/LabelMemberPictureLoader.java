/*
 * Loads a label member's profile picture as a square Drawable from a per-user cache file and from
 * the server. getMemberPicture concatenates two Maybes on the io scheduler. The cached one emits a
 * picture or completes empty, and the server one is subscribed after it in either case, so a
 * subscriber can get the cached picture followed by a fresh one. A downloaded picture is emitted
 * and then written back as JPEG to the cache file. Read and download failures are logged and
 * emitted as errors, which end the stream.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.gallavio.util.Log;
import com.gallavio.util.MediaSourceHandler;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;

import java.io.File;
import java.io.FileOutputStream;

import family.FamilyMember;

import app.http2.ProfilePictureSapiManager;
import app.http2.ProfilePictureSource;

public class LabelMemberPictureLoader {

    private static final String TAG_LOG = "LabelMemberProfilePictureManager";
    
    /**
     * Source of raw picture bytes, looked up by label id and user id.
     */
    private final ProfilePictureSource pictureStore;
    /**
     * Used only for its cache directory, under which the membersPicture folder is kept.
     */
    private final MediaSourceHandler cacheDirProvider;


    public LabelMemberPictureLoader(ProfilePictureSource pictureStore, MediaSourceHandler cacheDirProvider){
        this.pictureStore = pictureStore;
        this.cacheDirProvider = cacheDirProvider;
    }
    
    public static LabelMemberPictureLoader create(){
        return new LabelMemberPictureLoader(ProfilePictureSapiManager.create(), Controller.getInstance().getUtils());
    }

    private File getMemberPictureFile(FamilyMember member) throws Exception{
        // There is one file per member, named by user id, inside a membersPicture subfolder. The
        // folder is created on first use, and failure to create it throws, which each caller
        // catches and logs.
        File cacheDir = new File(cacheDirProvider.getCacheDirectory(), "membersPicture");
        if(!cacheDir.isDirectory() && !cacheDir.mkdir()){
            throw new Exception("Cannot create the cache directory where put the label members picture");
        }
        return new File(cacheDir,member.getUserId());
    }

    /**
     * Completes without a value when no cached file exists or it cannot be decoded, in which case
     * it is deleted. Any other failed read is emitted as an error.
     */
    private Maybe<Drawable> getCachedPictureSingle(FamilyMember member) {
        return
                Maybe.<Drawable>create(
                                emitter->readCachedPicture(member, emitter)
                        )
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private Maybe<Drawable> getServerPictureSingle(String labelId, FamilyMember member) {
        return
                Maybe.<Drawable>create(
                                emitter->fetchServerPicture(labelId, member, emitter)
                        )
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io());

    }

    private void readCachedPicture(FamilyMember member, MaybeEmitter<Drawable> emitter) throws Exception {
        try {
            File cache = getMemberPictureFile(member);
            if(cache.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(cache.getPath());
                // An undecodable cache file is deleted so later loads skip it, and the Maybe
                // completes empty instead of failing.
                if (bitmap == null) {
                    cache.delete();
                    emitter.onComplete();
                    return;
                }
                // Crops the centre square of the shorter side: a 640x480 bitmap gives a 480x480
                // thumbnail.
                int minDimension = Math.min(bitmap.getWidth(),bitmap.getHeight());

                final Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, minDimension,minDimension);
                BitmapDrawable drawable = new BitmapDrawable(thumbnail);
                emitter.onSuccess(drawable);
            } else {
                emitter.onComplete();
            }
        }catch (Exception ex){
            Log.errorWithException(TAG_LOG,
                    LabelMemberPictureLoader::cacheErrorMessage, ex);
            emitter.onError(ex);
        }
    }

    private void fetchServerPicture(String labelId, FamilyMember member, MaybeEmitter<Drawable> emitter) throws Exception {
        try {
            // A null or empty byte array, or bytes that fail to decode, leave drawable null, and
            // the Maybe then completes empty rather than erroring.
            byte[] pictureData = pictureStore.downloadLabelMemberPicture(labelId, member.getUserId());
            BitmapDrawable drawable = null;
            Bitmap bitmap = null;
            if (pictureData != null && pictureData.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                if (bitmap != null) {
                    int minDimension = Math.min(bitmap.getWidth(),bitmap.getHeight());
                    final Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, minDimension,minDimension);
                    drawable = new BitmapDrawable(thumbnail);
                }
            }
            if ( drawable != null ) {
                emitter.onSuccess(drawable);
                // Caching runs after onSuccess on the same io thread. It saves the uncropped
                // bitmap, not the thumbnail. A save failure is only logged and never reaches the
                // subscriber.
                saveCachedPicture(bitmap, member);
            } else {
                emitter.onComplete();
            }
        }catch (Exception ex){
            Log.errorWithException(TAG_LOG,
                    LabelMemberPictureLoader::serverErrorMessage, ex);
            emitter.onError(ex);
        }
    }

    private void saveCachedPicture(Bitmap bitmap, FamilyMember member){
        try {

            // The outer catch handles failing to resolve the cache folder. The inner one handles
            // opening or writing the stream and closes the stream if it was opened.
            File cache = getMemberPictureFile(member);
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(cache);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
            }catch (Exception ex){
                Log.errorWithException(TAG_LOG,
                    LabelMemberPictureLoader::saveErrorMessage, ex);
                if (stream != null)
                {

                    try {
                        stream.close();
                    } catch (Exception ex2) {
                        Log.errorWithException(TAG_LOG,
                                LabelMemberPictureLoader::closeStreamErrorMessage, ex2);
                    }
                }
            }
        }catch (Exception ex){
            Log.errorWithException(TAG_LOG,
                    LabelMemberPictureLoader::cacheDirErrorMessage, ex);
        }
    }

    /**
     * Subscribers receive zero, one or two drawables. An error while reading the cache ends the
     * flow before the server is contacted.
     */
    public Flowable<Drawable> getMemberPicture(String labelId, FamilyMember member){
        return Maybe.concat(
                getCachedPictureSingle(member),
                getServerPictureSingle(labelId, member)
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private static String cacheErrorMessage() {
        return "Error getting the profile picture from cache for a label member";
    }

    private static String serverErrorMessage() {
        return "Error getting the profile picture from server for a label member";
    }

    private static String saveErrorMessage() {
        return "Error saving profile picture info cache dir";
    }

    private static String closeStreamErrorMessage() {
        return "Error saving profile picture info cache dir";
    }

    private static String cacheDirErrorMessage() {
        return "Error saving profile picture info cache dir";
    }
}

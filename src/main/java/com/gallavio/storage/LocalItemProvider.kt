/*
 * Turns a content uri or a file into a LocalItem suited to its media kind. Each factory method
 * builds a Single that gets a file name and asks MediaTypePluginRegistry for a media type, using
 * the plugin's pending origins. It then maps "picture", "video" or "audio" to the matching
 * uri-backed or file-backed item, and any other type to a generic item. The exif, video duration
 * and audio metadata providers go only to the typed items that use them. When no media type is
 * found, the failure is recorded in Crashlytics and thrown, so the Single ends in error.
 */
package com.gallavio.storage

import android.net.Uri
import com.gallavio.android.ContentAccess
import com.gallavio.storage.audio.AudioMetadataProvider
import com.gallavio.storage.audio.DefaultAudioMetadataProvider
import com.gallavio.storage.audio.LocalFileAudioItem
import com.gallavio.storage.audio.LocalUriAudioItem
import com.gallavio.storage.picture.DefaultExifInterfaceProvider
import com.gallavio.storage.picture.ExifInterfaceProvider
import com.gallavio.storage.picture.LocalFilePictureItem
import com.gallavio.storage.picture.LocalUriPictureItem
import com.gallavio.storage.video.DefaultVideoDurationProvider
import com.gallavio.storage.video.LocalFileVideoItem
import com.gallavio.storage.video.LocalUriVideoItem
import com.gallavio.storage.video.VideoDurationProvider
import com.gallavio.util.StringUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Single
import app.media.plugin.MediaTypePluginRegistry
import app.sync.refresh.RefreshablePlugin
import java.io.File

/**
 * LocalItemFactory interface implementation providing LocalItems object.
 */
internal class LocalItemProvider(
    private val contentResolverHelper: ContentAccess,
    private val exifInterfaceProvider: ExifInterfaceProvider,
    private val videoDurationProvider: VideoDurationProvider,
    private val musicMetadataProvider: AudioMetadataProvider,
    private val firebaseCrashlytics: FirebaseCrashlytics
) : LocalItemFactory {

    /**
     * Uses the default exif, video duration and audio metadata providers and the shared
     * Crashlytics instance.
     */
    constructor(contentResolverHelper: ContentAccess) :
        this(contentResolverHelper,
            DefaultExifInterfaceProvider(contentResolverHelper),
            DefaultVideoDurationProvider(),
            DefaultAudioMetadataProvider(),
            firebaseCrashlytics = FirebaseCrashlytics.getInstance())

    private fun getFileExtension(name: String): String? =
        StringUtils.getFileExtension(name)

    /**
     * Describes why a file name is not supported.
     */
    private fun notSupportedReason(name: String): String =
        when {
            // The checks run in order, so an empty name is reported before a missing extension,
            // and only a name that has an extension gets the generic reason.
            name.isEmpty() -> "filename is empty"
            getFileExtension(name).isNullOrEmpty() -> "filename without extension"
            else -> "extension not supported"
        }

    /**
     * Name lookup and type detection run inside map, so a failure comes out as an error of the
     * Single when it is subscribed, not as an exception from this call.
     */
    override fun createFromUri(uri: Uri, refreshablePlugin: RefreshablePlugin): Single<LocalItem> {
        return Single.just(uri)
            .map { contentResolverHelper.getFileName(it) }
            .map { name -> findMediaType(name, refreshablePlugin) }
            .map {
                // Any non-empty media type other than the three named ones falls back to a plain
                // LocalUriItem.
                when (it) {
                    "picture" ->
                        LocalUriPictureItem(uri, contentResolverHelper, exifInterfaceProvider)
                    "video" ->
                        LocalUriVideoItem(uri, contentResolverHelper, videoDurationProvider)
                    "audio" ->
                        LocalUriAudioItem(uri, contentResolverHelper, musicMetadataProvider)
                    else ->
                        LocalUriItem(uri, contentResolverHelper)
                }
            }
    }

    override fun createFromFile(file: File, refreshablePlugin: RefreshablePlugin): Single<LocalItem> {
        // The media type comes from the file name alone, not from the file's contents.
        return Single.just(file.name)
            .map { findMediaType(it, refreshablePlugin) }
            .map {
                when (it) {
                    "picture" -> LocalFilePictureItem(file, exifInterfaceProvider)
                    "video" -> LocalFileVideoItem(file, videoDurationProvider)
                    "audio" -> LocalFileAudioItem(file, musicMetadataProvider)
                    else -> LocalFileItem(file)
                }
            }
    }

    /**
     * Returns the registry's media type when it is neither null nor empty. Otherwise it builds a
     * LocalItemNotSupportedException with the reason and the plugin's source uri, records it in
     * Crashlytics and throws it.
     */
    private fun findMediaType(name: String, refreshablePlugin: RefreshablePlugin) =
        MediaTypePluginRegistry.findMediaType(name, refreshablePlugin.pendingOrigins)
            .takeIf { !StringUtils.isNullOrEmpty(it) }
            ?.run { this }
            ?: LocalItemNotSupportedException(
                notSupportedReason(name), refreshablePlugin.sourceUri)
                .also(firebaseCrashlytics::recordException)
                .run { throw this }

}

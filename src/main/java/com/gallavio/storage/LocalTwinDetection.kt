/*
 * Answers twin lookups by handing them to a MediaStore detector chosen by media type. The
 * detectors are built once, lazily, from the refreshable plugin's pending origins, and only
 * "picture", "audio" and "video" get one. A lookup returns null when permissions are missing or
 * the media type has no detector.
 */
package com.gallavio.storage

import android.content.ContentResolver
import app.sync.refresh.RefreshablePlugin
import com.gallavio.util.LogUtils
import app.checks.PermissionsCheck

class LocalTwinDetection(
    private val contentResolver: ContentResolver,
    private val permissionsCheck: PermissionsCheck,
    private val refreshablePlugin : RefreshablePlugin
) : TwinDetection {

    /**
     * Built on the first lookup that passes the permission check; pending origins are read only
     * then, and origins without a detector are simply left out of the map.
     */
    private val mediaTypeDetections : HashMap<String,TwinDetection> by lazy {
        LogUtils.logDeferred("LocalTwinDetection"){"Initializing local twin detection for: ${refreshablePlugin.name}"}
        val map = HashMap<String,TwinDetection>()
        for(mediaType in refreshablePlugin.pendingOrigins){
            val detection = createDetection(mediaType)
            if(detection != null) {
                map[mediaType] = detection
            }
        }
        map
    }

    override fun findTwin(name: String, size: Long, mediaType: String): LocalItemInfo? {
        // Permissions are checked on every call, before the lazy map is touched, so no detector is
        // created without them.
        return if(permissionsCheck.hasPermissions()) {
            mediaTypeDetections[mediaType]?.findTwin(name, size, mediaType)
        }else{
            null
        }
    }

    private fun createDetection(mediaType : String): MediaStoreTwinDetection? {
        return when(mediaType){
            "picture" -> ImageTwinDetection(contentResolver)
            "audio" -> AudioTwinDetection(contentResolver)
            "video" -> VideoTwinDetection(contentResolver)
            else -> null
        }
    }
}

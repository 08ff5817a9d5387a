/*
 * Provides MediaStore content URIs, each as a pair of external and internal volume URIs, either
 * for one media kind or for a plugin id. As a controller listener, attach asks every enabled,
 * visible source that has a table change listener to reset its table.
 */
package com.gallavio.android.source.media;

import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.TableChangeListener;
import com.gallavio.client.source.ControllerListener;

import java.util.Enumeration;

import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.SourceRegistry;

public class MediaStoreSource implements ControllerListener {

    /**
     * Returns the content URIs for the plugin id: 256 files, 512 audio,
     * 2048 images and video; none for any other id.
     */
    @Deprecated
    public static Uri[] getUrisForType(RefreshablePlugin plugin) {
        // Starts empty, so an unknown plugin id yields a zero-length array rather than null.
        Uri[] retvalue = new Uri[] {};

        // The video-only and image-only helpers are not reached from this switch; id 2048 returns
        // both together.
        switch (plugin.getId()) {
        
            case 256:
                retvalue = getFileUris();
                break;
        
            case 512:
                retvalue = getAudioUris();
                break;
        
            case 2048:
                retvalue = getImageAndVideoUris();
                break;
        }
        return retvalue;
    }
    
    public static Uri[] getVideoUris() {
        return new Uri[] { 
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.INTERNAL_CONTENT_URI,
        };
    }
    
    public static Uri[] getImageUris() {
        return new Uri[] { 
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                MediaStore.Images.Media.INTERNAL_CONTENT_URI
        };
    }
    
    public static Uri[] getAudioUris() {
        return new Uri[] { 
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI
        };
    }
 
    public static Uri[] getImageAndVideoUris() {
        return new Uri[] { 
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.INTERNAL_CONTENT_URI
        };
    }

    public static Uri[] getFileUris() {
        // Files URIs come from the named volumes "external" and "internal" rather than from fixed
        // constants.
        return new Uri[] {  
            MediaStore.Files.getContentUri("external"),
            MediaStore.Files.getContentUri("internal")
        };
    }

    @Override
    public void attach(SourceRegistry registry, Controller controller) {
        // Each element is cast to AbstractSource, so the registry must hold only that type here.
        for (Enumeration<?> e = registry.getEnabledSources() ; e.hasMoreElements() ;) {
            AbstractSource source = (AbstractSource) e.nextElement();
            // Sources that are not visible, or that have no table change listener, are skipped.
            if (source.isVisible()) {
                TableChangeListener sourceProvider = source.getSourceProvider();
                if (sourceProvider !=  null) {
                    sourceProvider.notifyTableReset();
                }
            }
        }
    }
}

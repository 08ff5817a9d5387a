package android.source;

import android.content.Context;

import com.gallavio.android.source.media.gallery.GalleryMediaSource;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.SourceFactory;
import com.gallavio.util.Log;

import app.files.DocumentsSource;
import app.media3.MusicSource;

/**
 * Implements a source factory for the sources supported in the plugin
 * application.
 */
public class AndroidSourcePluginFactory implements SourceFactory {

    private Context context;

    /**
     * The constructor needs a reference to the context of the application.
     * @param context the application context
     */
    public AndroidSourcePluginFactory(Context context) {
        this.context = context;
    }

    /**
     * Ids 2048, 256 and 512 map to plugin sources; any other id logs a warning and returns null.
     */
    @Override
    public AbstractSource createSource(int id) {
        AndroidSourcePlugin source = null;
        switch (id) {
            case 2048:
                source = new GalleryMediaSource();
                break;
            case 256:
                source = new DocumentsSource();
                break;
            case 512:
                source = new MusicSource();
                break;
            default:
                Log.warning("AndroidSourcePluginFactory","Cannot find plugin for source: " + id);
                break;
        }
        // instanceof is false for null, so unknown ids skip this. The context must be set before
        // the source's initialize runs.
        if (source instanceof AndroidSourcePlugin){
            source.setContext(context);
        }
        return source;
    }

}

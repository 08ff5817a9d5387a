/*
 * Supplies the shared settings of the audio media type: the screen controller for opening items,
 * the record filler that maps server items into local rows, fixed type labels, and the file
 * extensions accepted for audio. Which extension list is returned depends on the server API
 * version read through getSapiVersion, and subclasses can override that method. Upload, transfer
 * and editing are all reported as unsupported.
 */
package app.audio.source;

import app.media.plugin.MediaTypePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.source.FolderTable;
import com.gallavio.client.source.ItemViewHandler;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.Version;

public abstract class AudioMediaTypePluginBase extends MediaTypePlugin {

    /**
     * Returned for servers below the version threshold and when the version is unknown. Both
     * arrays are handed out as the static fields themselves, so a caller that modifies one changes
     * it for every later caller.
     */
    private final static String[] legacyAudioExtensions = new String[] { "mp3", "aac", "m4a"};
    private final static String[] audioExtensions = new String[] { "mp3", "aac", "m4a", "3gp", "wav"};

    /**
     * Read again on each getSupportedExtensions call; throws when the server's version cannot be
     * determined.
     */
    protected Version getSapiVersion() throws UnknownSapiVersionException {
        return ServerCaps.fromController(Controller.getInstance()).getSapiVersion();
    }

    @Override
    public OpenItemScreenController getSourceConfig() {
        return new OpenTrackScreenController();
    }

    @Override
    public ItemViewHandler createSource(FolderTable folderTable, MediaSourceHandler mediaSourceHandler) {
        return new AudioTupleFiller(folderTable, mediaSourceHandler);
    }

    @Override
    public String[] getSupportedExtensions() {
        try {
            Version sapiVersion = getSapiVersion();
            if (sapiVersion.compareTo(Version.parse("20.0.1.1")) >= 0) {
                return audioExtensions;
            } else {
                return legacyAudioExtensions;
            }
        } catch (UnknownSapiVersionException e) {
            // Use the legacy extensions for safety
            return legacyAudioExtensions;
        }
    }

    @Override
    public boolean supportsUpload() {
        return false;
    }

    @Override
    public boolean isTransferable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String getMediaType() {
        return "audio";
    }

    @Override
    public String getTypeLabel() {
        return "audios";
    }

    @Override
    public String getTypeSuffix() {
        return "music";
    }
}

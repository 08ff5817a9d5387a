package app.platform;

import com.gallavio.client.controller.PlaybackItem;

/**
 * Lets every playback item through, including a null item.
 */
public class AcceptAllFilter implements ItemFilter {

    @Override
    public boolean accepts(PlaybackItem item) {
        return true;
    }

}

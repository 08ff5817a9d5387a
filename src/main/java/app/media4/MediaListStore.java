package app.media4;

import java.util.List;

/**
 * Saves and loads lists of MediaEntry under a string key.
 */
public interface MediaListStore {

    void save(String key, List<MediaEntry> list);

    List<MediaEntry> load(String key);
}

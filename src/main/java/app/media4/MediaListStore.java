package app.media4;

import java.util.List;

/**
 * Saves and loads lists of SceneEvent under a string key.
 */
public interface MediaListStore {

    void save(String key, List<SceneEvent> list);

    List<SceneEvent> load(String key);
}

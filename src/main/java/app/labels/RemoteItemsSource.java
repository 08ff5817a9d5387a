package app.labels;

import org.json.JSONArray;

import java.util.List;

/** Provide remote items on label contents encapsulation */
public interface RemoteItemsSource {
    /**
     * Fetches only the listed remote ids, optionally scoped to a shared label.
     */
    JSONArray fetchRemoteItems(List<String> itemRemoteIds, String remoteLabelId);
}

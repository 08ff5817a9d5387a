package sapi;

import com.gallavio.sync.SyncItem;

/**
 * A sync item built from an item of the server's SAPI answer.
 */
public class SapiItem extends SyncItem {

    public SapiItem(String key, String type, char state, String parent) {
        super(key, type, state, parent);
    }
}

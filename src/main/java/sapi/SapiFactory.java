package sapi;

import com.gallavio.client.source.ItemTextFormatter;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

/**
 * A sync source whose items come from the server's SAPI: it makes the task that fetches them and
 * turns each JSON item into a sync item.
 */
public interface SapiFactory extends ItemTextFormatter {

    SapiSyncTask createSyncTask(SapiSyncClient client);

    SapiItem createItem(String key, String type, char state, String parent, JSONObject json, String etag)
            throws JSONException;

    Vector<String> getOrigins();
}

package com.gallavio.contacts.syncml.spds;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.contacts.sync.SyncRunner;
import com.gallavio.contacts.sync.SyncSession;
import com.gallavio.contacts.sync.SyncSourceConfig;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain stand-in for the SyncML engine (the protocol engine is not rebuilt): a sync that is not
 * cancelled sends the device's contacts, as vCards (the SyncML contacts payload) keyed by their
 * local id, to the server's contact store with the app's SAPI client, then moves the session's
 * anchor to the time it ran.
 */
public class SyncmlRunner implements SyncRunner {

    private final SyncSourceConfig config;
    private final SyncMlDeviceInfo policy;
    private final Context context;
    private volatile boolean cancelled;

    public SyncmlRunner(SyncSourceConfig config, SyncMlDeviceInfo policy, Context context) {
        this.config = config;
        this.policy = policy;
        this.context = context;
    }

    @Override
    public void execute(SyncSession session, int syncMode, boolean askServerCaps) throws SyncException {
        if (cancelled) {
            return;
        }
        try {
            Configuration configuration = Controller.getInstance().getConfiguration();
            JSONObject body = new JSONObject().put("data", new JSONObject().put("contacts", readContacts()));
            new SapiHandler(configuration, configuration.createCredentialsHandler())
                    .query("contact", "save", null, null, body, "POST");
        } catch (IOException | JSONException e) {
            throw new SyncException(400, e.toString());
        }
        ((SyncAnchor) session.getSyncState()).setValue(System.currentTimeMillis());
    }

    /** The device's contacts (name, phones, emails) as vCards, with their local ids. */
    private JSONArray readContacts() throws JSONException {
        Map<Long, StringBuilder> cards = new LinkedHashMap<>();
        String[] columns = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, null, null, null)) {
            while (c != null && c.moveToNext()) {
                StringBuilder card = cards.computeIfAbsent(c.getLong(0), id -> new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n"));
                String mime = c.getString(1);
                String field = CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime) ? "FN:"
                        : CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime) ? "TEL:"
                        : CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime) ? "EMAIL:" : null;
                if (field != null) {
                    card.append(field).append(c.getString(2)).append("\r\n");
                }
            }
        }
        JSONArray contacts = new JSONArray();
        for (Map.Entry<Long, StringBuilder> card : cards.entrySet()) {
            contacts.put(new JSONObject().put("luid", String.valueOf(card.getKey()))
                    .put("vcard", card.getValue().append("END:VCARD\r\n").toString()));
        }
        return contacts;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}

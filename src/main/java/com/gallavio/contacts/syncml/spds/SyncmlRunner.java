package com.gallavio.contacts.syncml.spds;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds;

import app.sync.config.SyncRegistry;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.contacts.sync.NativeContactManager;
import com.gallavio.contacts.sync.SyncRunner;
import com.gallavio.contacts.sync.SyncSession;
import com.gallavio.contacts.sync.SyncSourceConfig;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Plain stand-in for the SyncML engine (the protocol engine is not rebuilt): a sync that is not
 * cancelled sends the device's contacts, read through NativeContactManager, as vCards (the SyncML
 * contacts payload) keyed by their local id, to the server's contact store with the app's SAPI
 * client, then moves the session's anchor to the time it ran.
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

    /**
     * The contacts of the device's address book account (NativeContactManager chooses it and the
     * settings keep it) as vCards (name, phones, emails), with their local ids.
     */
    private JSONArray readContacts() throws JSONException {
        SyncRegistry registry = SyncRegistry.getInstance();
        NativeContactManager contacts = new NativeContactManager(context, registry.getAccountSettings(), registry.getSyncSettings());
        contacts.ensureAccount();
        registry.getSyncSettings().setNativeAddressbook(contacts.getAccountName(), contacts.getAccountType());
        JSONArray cards = new JSONArray();
        for (String key : contacts.getAllItemsKeys()) {
            StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
            for (String[] row : contacts.getItem(key).getFields()) {
                String field = CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(row[0]) ? "FN:"
                        : CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(row[0]) ? "TEL:"
                        : CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(row[0]) ? "EMAIL:" : null;
                if (field != null) {
                    card.append(field).append(row[1]).append("\r\n");
                }
            }
            cards.put(new JSONObject().put("luid", key).put("vcard", card.append("END:VCARD\r\n").toString()));
        }
        return cards;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}

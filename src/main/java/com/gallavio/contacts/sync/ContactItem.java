package com.gallavio.contacts.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as the contacts sync moves it: its key (the native raw contact id) and its data
 * rows, each a kind (a ContactsContract data MIME type) and its value.
 */
public class ContactItem {

    private final String key;
    private final List<String[]> fields = new ArrayList<>();

    public ContactItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addField(String mimeType, String value) {
        fields.add(new String[]{mimeType, value});
    }

    public List<String[]> getFields() {
        return fields;
    }
}

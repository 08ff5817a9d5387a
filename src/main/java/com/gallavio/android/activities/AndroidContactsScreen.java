package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.android.activities.settings.DetailedSourceSettingsView;
import com.gallavio.android.source.contact.ContactView;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

/**
 * Contacts screen, started for CONTACTS_SCREEN_ID: shows the contacts source's view.
 */
public class AndroidContactsScreen extends ScreenBasicFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings5_contacts);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contacts_container, new ContactView())
                    .commitNow();
        }
    }

    /** The contacts permission the view asked for: the view turns the sync on once it is granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ContactView view = (ContactView) getSupportFragmentManager().findFragmentById(R.id.contacts_container);
        ((DetailedSourceSettingsView) view.getSettingsView()).onPermissionResult(requestCode, grantResults);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONTACTS_SCREEN_ID;
    }
}

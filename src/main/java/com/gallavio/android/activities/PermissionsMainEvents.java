/*
 * Gives the main screen's permission flow a fixed analytics event for each outcome: all
 * permissions granted, disclaimer shown or accepted, the not-granted warning shown, and that
 * warning answered with OK (the settings event) or cancelled.
 */
package com.gallavio.android.activities;

import com.gallavio.analytics.constants.Event;

import app.permissions.Permissions;

class PermissionsMainEvents implements Permissions.PermissionEvents {

    @Override
    public Event getGrantedEvent() {
        return Event.PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED;
    }

    @Override
    public Event getDialogShownEvent() {
        return Event.PERMISSIONS_MAIN_DISCLAIMER_SHOWN;
    }

    @Override
    public Event getDeniedEvent() {
        return Event.PERMISSIONS_MAIN_WARN_NOT_GRANTED_SHOWN;
    }

    @Override
    public Event getSettingsEvent() {
        return Event.PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_OK;
    }

    @Override
    public Event getCancelEvent() {
        return Event.PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_KO;
    }

    @Override
    public Event getAcceptedEvent() {
        return Event.PERMISSIONS_MAIN_DISCLAIMER_REPLIED_OK;
    }
}

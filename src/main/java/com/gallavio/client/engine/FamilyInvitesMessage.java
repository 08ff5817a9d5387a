/*
 * Bus message with a family-invite status, a text and an optional invite list. The one-argument
 * constructor sets the text to empty rather than null, while getInvites stays null until
 * setInvites.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Message about family invites
 */
public class FamilyInvitesMessage extends BusMessage {
    private int status;
    private String text;

    private String[] invites;

    public FamilyInvitesMessage(int status, String reason) {
        text = reason;
        this.status = status;
    }

    public String[] getInvites() {
        return invites;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public void setInvites(String[] invited) {
        invites = invited;
    }


    public FamilyInvitesMessage(int status) {
        this(status, "");
    }
}

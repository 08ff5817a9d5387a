/*
 * Stores the first "familyInvite" query value in the PENDING_FAMILY_INVITE_TOKEN global property
 * through PropertyAction.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

/**
 * Handles
 *  {@link com.gallavio.client.engine.ClientAction#FAMILY_INVITE}
 */
public class FamilyInviteAction extends PropertyAction {
    public FamilyInviteAction() {
        super(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN, "familyInvite");
    }
}

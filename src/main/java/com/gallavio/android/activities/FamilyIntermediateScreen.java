/*
 * Identifies its screen as FAMILY_INVITATION_INTERMEDIATE_SCREEN; all other behaviour comes from
 * ScreenBasicFragmentActivity.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Family invitation intermediate screen, started for FAMILY_INVITATION_INTERMEDIATE_SCREEN.
 */
public class FamilyIntermediateScreen extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.FAMILY_INVITATION_INTERMEDIATE_SCREEN;
    }
}

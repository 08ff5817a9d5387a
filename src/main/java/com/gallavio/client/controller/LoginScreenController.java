package com.gallavio.client.controller;

import com.gallavio.platform.DialogManager;

import app.platform.FeatureFlags;

import app.screen.LoginScreenView;

import com.gallavio.util.Log;

/**
 * Controller for LoginScreen.
 */
public class LoginScreenController extends AbstractAccountScreenController {

    public LoginScreenController(Controller controller, LoginScreenView model, FeatureFlags features, DialogManager dialogs) {
        super(controller, model, features, dialogs);
    }

    @Override
    public void saveCurrentAccount() {
        super.saveCurrentAccount();
    }

    /** The login button: continueLogin, which subclasses may put a confirmation before. */
    public void login() {
        continueLogin();
    }

    /** Hands the entered server, username and password to the login. */
    public void continueLogin() {
        save();
    }

    /** Called when the login has succeeded: the login screen moves on to the next screen. */
    @Override
    public void refresh() {
        super.refresh();
        getModel().openNextScreen();
    }

    public LoginScreenView getModel() {
        return (LoginScreenView) account;
    }

    /**
     * The login-required flag is cleared before navigating, so it stays cleared even if navigation
     * throws. The login screen closes, then the saved screen opens unless it is
     * UNDEFINED_SCREEN_ID. Any exception is logged and returns false.
     */
    public boolean showPreviousScreen() {
        configuration.setCredCheckPending(false);
        Controller.ScreenID sid = getScreenId();
        try {
            progressNotifier.closeScreen(getModel());
            if (sid != Controller.ScreenID.UNDEFINED_SCREEN_ID) {
                progressNotifier.showScreenById(sid);
            }
        } catch (Exception ex) {
            Log.warn("LoginScreenController", "Cannot show previous screen: " + sid);
            return false;
        }
        return true;
    }

}

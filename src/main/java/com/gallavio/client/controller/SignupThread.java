/*
 * Runs the signup on its own thread. It tells the controller that signing up has begun, builds the
 * JSON body from the user's entries and posts it to the profile signup action through SapiHandler.
 * It then reports the reply through onSignupSucceeded, handleSignupFailure or showNetworkError.
 */
package com.gallavio.client.controller;

import app.screen.AccountView;

import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends the signup request for the phone number and password the user entered, and reports the
 * outcome to the signup screen controller: onSignupSucceeded, or a failure that resets the signup.
 */
public class SignupThread extends Thread {

    private final AccountView user;
    private final SignupScreenController controller;

    public SignupThread(AccountView user, SignupScreenController controller) {
        this.user = user;
        this.controller = controller;
    }

    @Override
    public void run() {
        // Runs before the body is built, so it is reached even when a later step throws.
        controller.onSigningUp();
        try {
            // Body sent: {"data":{"user":{"phonenumber":…,"password":…}}}, as for the validate call.
            JSONObject userJO = new JSONObject();
            // The account's username is sent as the phonenumber field.
            userJO.put("phonenumber", user.getUsername());
            userJO.put("password", user.getPassword());
            JSONObject dataJO = new JSONObject();
            dataJO.put("user", userJO);
            JSONObject bodyJO = new JSONObject();
            bodyJO.put("data", dataJO);

            SapiHandler sapiHandler = new SapiHandler(controller.configuration,
                    controller.configuration.createCredentialsHandler());
            JSONObject response = sapiHandler.send("profile", "signup", null, null, bodyJO, "POST");

            // Any error object counts as a refusal, whatever its code. The code is only logged.
            if (response.optJSONObject("error") != null) {
                Log.warn("SignupThread", "Signup refused: " + response.getJSONObject("error").optString("code"));
                // A refusal gets the same generic message as an unexpected failure.
                controller.handleSignupFailure(
                        controller.getResources().getString("signup_failed_generic_message"), false, true);
                return;
            }
            controller.onSignupSucceeded();
        } catch (IOException e) {
            Log.error("SignupThread", () -> "Signup request failed", e);
            // Network failures get their own message and do not go through handleSignupFailure.
            controller.showNetworkError(controller.getResources().getString("login_signin_network_error"));
        } catch (Exception e) {
            // Any other exception, such as a JSONException, falls back to the generic failure.
            Log.error("SignupThread", () -> "Signup failed", e);
            controller.handleSignupFailure(
                    controller.getResources().getString("signup_failed_generic_message"), false, true);
        }
    }
}

/*
 * Base for the welcome screen variants. It holds the host activity and the layout id, and its
 * default setupView shows the forced-logout dialogs. create() picks the subclass from the auth
 * customization. Subclasses call super.setupView before wiring their own buttons, so the
 * forced-logout check runs whichever variant is shown.
 */
package welcome;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;

import app.screen.ScreenView;

public abstract class WelcomeScreenHandler {

    private final Activity activity;
    private final int layoutResId;

    public WelcomeScreenHandler(int layoutResId, Activity activity) {
        this.layoutResId = layoutResId;
        this.activity = activity;
    }

    protected Activity getActivity() {
        return activity;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    /**
     * Does nothing by default. Only handlers that start screens for a result override it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected ScreenView getTypedActivity() {
        // This cast assumes the host activity implements ScreenView. Any other activity makes it
        // throw ClassCastException.
        return (ScreenView) activity;
    }

    public void setupView(View view) {
        handleForcedLogout();
    }

    private void handleForcedLogout() {
        Configuration configuration = Controller.getInstance().getConfiguration();

        // The two flags are checked separately, so if both are set, both dialogs are shown.
        if (configuration.isUserDisabled()){
            Log.info("WelcomeScreenHandler", WelcomeScreenHandler::http403Message);
            AutologoutWarningDisplayer.showUserDisabledDialog(Controller.getInstance(), getTypedActivity());
        }

        if (configuration.isUserDeleted()){
            Log.info("WelcomeScreenHandler", WelcomeScreenHandler::userDeletedMessage);
            AutologoutWarningDisplayer.showUserDeletedDialog(Controller.getInstance(), getTypedActivity());
        }
    }

    private static String http403Message() {
        return "Last session encounter an HTTP 403 ERROR, user disabled. Forced logout and dialog shown to user.";
    }

    private static String userDeletedMessage() {
        return "Last session encounter a user deleted ERROR. Forced logout and dialog shown to user.";
    }



    /**
     * Picks the handler from getAuthTypeDefault(). Any value other than 0 or 1 throws
     * IllegalStateException.
     */
    public static WelcomeScreenHandler create(Activity activity) {
        // Every call builds a new AndroidCustomization from the application context.
        Customization customization = new AndroidCustomization(activity.getApplicationContext());

        // 0 selects the basic login, 1 an OAuth2 based login
        switch (customization.getAuthTypeDefault()) {
            case 0:
                return new BasicWelcomeScreenHandler(activity);
            case 1:
                // Within auth type 1, only RALVIREX gets its own handler.
                switch (customization.getOAuthLoginScreenType()) {
                    case RALVIREX:
                        return new RalviRexWelcomeScreenHandler(activity);
                    default:
                        return new OAuth2WelcomeScreenHandler(activity);
                }
            default:
                throw new IllegalStateException("Invalid auth type: " + customization.getAuthTypeDefault());
        }
    }

}

/*
 * Specializes the OAuth2 screen controller for Android by keeping an application Context and using
 * it to build the Android authentication controller whenever the superclass asks for a session.
 */
package app.family;

import android.content.Context;

import app.platform.ServiceLocator;

import com.gallavio.android.controller.AndroidAuthenticationController;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;

import app.screen.PromoView;

public class AndroidControllerFactory extends OAuth2ScreenController {

    private Context appContext = null;

    public AndroidControllerFactory(PromoView screen, Controller controller, Context appContext) {
        super(screen, controller);
        this.appContext = appContext;
    }

    @Override
    protected AuthenticationController createSession() {
        // The inherited screen is passed in two argument positions, together with the superclass's
        // controller, the stored Context and the dialog manager from ServiceLocator.
        return new AndroidAuthenticationController(screen, controller,
                screen,
                appContext,
                ServiceLocator.getDialogManager());
    }
}

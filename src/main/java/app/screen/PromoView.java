/*
 * Refreshable screen view with wait indicator, exiting error and authorization URL loading.
 */
package app.screen;

import com.gallavio.client.controller.Refreshable;

public interface PromoView extends ScreenView, Refreshable {

    void hidePleaseWait();

    void showErrorAndExit(String message);

    void showPleaseWait();

    void loadAuthorizationUrl(String url);
}

/*
 * A screen result that also exposes its TransferJobControl as its presenter.
 */
package ui;

import app.screen.ScreenResult;

import com.gallavio.client.controller.TransferJobControl;

public interface ProfileScreen extends ScreenResult {
    TransferJobControl getPresenter();
}

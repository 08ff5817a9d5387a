package app.screen;

import com.gallavio.client.controller.AbstractUploadController;

/**
 * Exposes its selection controller and can show or hide its progress spinner.
 */
public interface MenuView extends ScreenView{
    AbstractUploadController getSelectionController();

    void setProgressVisible(boolean visible);
}

package app.screen;

import com.gallavio.client.controller.AbstractUploadController;

/**
 * Exposes its menu as an AbstractUploadController and can show or hide it.
 */
public interface MenuView extends ScreenView{
    AbstractUploadController getSelectionController();

    void setMenuVisible(boolean visible);
}

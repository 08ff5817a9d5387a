/*
 * Settings screen view of both ScreenView types that exposes its thumbnails screen.
 */
package app.screen;

import ui.ThumbnailsScreen;

public interface SettingsView extends ScreenView, ui.ScreenView{

    void showSettings();

    ThumbnailsScreen getThumbnailsScreen();

}

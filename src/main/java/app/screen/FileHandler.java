package app.screen;

import java.io.File;

/**
 * Saves a file to the device for a screen; wifiSave is passed on to the save.
 */
public interface FileHandler {
    void handleFile(File file, ScreenView callback, boolean wifiSave);
}

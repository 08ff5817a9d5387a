package app.screen;

import java.io.File;

/**
 * Handles a file for a screen, optionally with a timeout.
 */
public interface FileHandler {
    void handleFile(File file, ScreenView callback, boolean withTimeout);
}

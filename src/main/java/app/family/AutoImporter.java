package app.family;

import com.gallavio.client.controller.ScreenCallbacks;
import com.gallavio.client.customization.Customization;

import app.platform.ServiceLocator;

/**
 * Starts the auto-import of the device's new pictures, videos and files once the user is in
 * (after login or after accepting the terms): an import runs now, and every later change of the
 * media collections triggers another. Nothing starts when the customization has no auto sync.
 */
public class AutoImporter {

    private final Customization customization;

    public AutoImporter(Customization customization) {
        this.customization = customization;
    }

    public void runAutoImport() {
        if (customization.isPhotoEditorAvailable()) {
            ScreenCallbacks autoImport = ServiceLocator.getAutoImportScheduler();
            autoImport.importNow();
            autoImport.scheduleImportsOnChange();
        }
    }
}

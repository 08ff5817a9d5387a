/*
 * Wraps the Play services call ProviderInstaller.installIfNeeded for the given application and
 * catches its two checked failures.
 */
package inappmessaging.factory;

import android.app.Application;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/** Abstraction around ProviderInstaller. */
public class ProviderInstallerHelper {

    private final Application application;

    ProviderInstallerHelper(Application application) {
        this.application = application;
    }

    public void install() {
        try {
            ProviderInstaller.installIfNeeded(application);
        } catch (GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException e) {
            // Both failures are printed and swallowed, so install never throws them and callers
            // cannot tell whether the provider was installed.
            e.printStackTrace();
        }
    }
}

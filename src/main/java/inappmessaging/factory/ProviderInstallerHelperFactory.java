/*
 * Factory in Dagger style for ProviderInstallerHelper: get resolves the application provider on
 * every call and returns a new helper through newInstance. newInstance also serves callers that
 * already hold an Application.
 */
package inappmessaging.factory;

import android.app.Application;

import com.google.firebase.inappmessaging.dagger.internal.Factory;

import javax.inject.Provider;

/** Dagger generated Factory for {@link ProviderInstallerHelper}. */
public final class ProviderInstallerHelperFactory implements Factory<ProviderInstallerHelper> {
    private final Provider<Application> applicationProvider;

    public ProviderInstallerHelperFactory(Provider<Application> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    @Override
    public ProviderInstallerHelper get() {
        return newInstance(applicationProvider.get());
    }

    /**
     * Static counterpart of the constructor; no provider is resolved here.
     */
    public static ProviderInstallerHelperFactory create(Provider<Application> applicationProvider) {
        return new ProviderInstallerHelperFactory(applicationProvider);
    }

    public static ProviderInstallerHelper newInstance(Application application) {
        return new ProviderInstallerHelper(application);
    }
}

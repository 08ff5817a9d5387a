/*
 * Factory in Dagger style for ApiClient: each get resolves the ApiConfig provider and builds a new
 * ApiClient from it through newInstance.
 */
package inappmessaging.factory;

import com.google.firebase.inappmessaging.dagger.internal.Factory;

import javax.inject.Provider;

/** Dagger generated Factory for {@link ApiClient}. */
public final class ServiceWrapperFactory implements Factory<ApiClient> {
    private final Provider<ApiConfig> apiConfigProvider;

    public ServiceWrapperFactory(Provider<ApiConfig> apiConfigProvider) {
        this.apiConfigProvider = apiConfigProvider;
    }

    @Override
    public ApiClient get() {
        return newInstance(apiConfigProvider.get());
    }

    /**
     * Only wraps the provider; the config is not read until get is called.
     */
    public static ServiceWrapperFactory create(Provider<ApiConfig> apiConfigProvider) {
        return new ServiceWrapperFactory(apiConfigProvider);
    }

    public static ApiClient newInstance(ApiConfig apiConfig) {
        return new ApiClient(apiConfig);
    }
}

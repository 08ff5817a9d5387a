/*
 * Contract for creating a typed service proxy bound to an explicit base URL.
 */
package app.http;

public interface ServiceBuilder {
    <T> T createServiceForUrl(Class<T> serviceClass, String url);
}

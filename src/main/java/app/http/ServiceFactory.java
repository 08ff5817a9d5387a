/*
 * Contract for creating typed service proxies for a default base URL or for an explicit one.
 */
package app.http;

public interface ServiceFactory {
    <T> T createService(Class<T> serviceClass);
    <T> T createServiceForUrl(Class<T> serviceClass, String url);
}

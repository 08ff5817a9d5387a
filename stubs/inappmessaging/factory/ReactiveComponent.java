package inappmessaging.factory;

/**
 * Stand-in for Firebase In-App Messaging's reactive Dagger component (the SDK is not served): only
 * its Builder type, which firebase.module.ReactiveModuleBuilder implements.
 */
public interface ReactiveComponent {

    interface Builder {
    }
}

package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.utils.CallbackCollection;
import parcel.StateParcelRegistry;

/**
 * Base class for every StateClass. Its is contains all needed thinks to hold the state in a
 * handler or {@link SettingsList}.
 * <p/>
 * You can notify the {@link StateHandler} about a change by call the {@link
 * #notifyEvent(String)} Method. The event is then passed to
 * {@link StateHandler#dispatchEvent(String)}
 */
public abstract class StateObservable<EventEnum extends Enum<?>> {
    /**
     * Held weakly so a state does not keep its provider alive. Once the provider is collected,
     * lookups behave as if the state were unattached.
     */
    private WeakReference<StateProvider> handlerRef = new WeakReference<>(null);
    protected boolean attached = false;
    private ObserverList callbacks = new ObserverList();
    /**
     * UNKNOWN means no product has been set yet; getProduct then falls back to the provider.
     */
    private IMGLYProduct product = IMGLYProduct.UNKNOWN;

    @Deprecated
    public StateObservable(Class<? extends Enum> events) {
    }

    public StateObservable() {
        // Do nothing
    }

    protected StateObservable(Parcel in) {
        if (in != null) {
            // The registry data is read first and the product last, matching the order in
            // writeToParcel.
            StateParcelRegistry.read(getClass(), in);
            product = (IMGLYProduct) in.readSerializable();
        }
    }


    /**
     * Attach a callback that will be call when an State event was triggered.
     *
     * @param callback the callback to trigger
     */
    public synchronized void addCallback(SettingsListener callback) {
        // A frozen state refuses new callbacks with only a warning, while removeCallback throws
        // instead.
        if (isFrozen()) {
            Log.w("Settings", getClass().getName() + " Object is frozen and can not have an callback");
            return;
        }
        callbacks.addCallback(callback);
    }


    /**
     * Removes an SettingsListener @{@link SettingsListener}.
     *
     * @param callback the SettingsListener to detach
     */
    public synchronized void removeCallback(SettingsListener callback) {
        if (isFrozen()) {
            throw new RuntimeException(getClass().getName() + " is frozen and can not have an callback");
        }
        callbacks.removeCallback(callback);
    }

    /**
     * Trigger an event, so who ever listen to it can react on it.
     *
     * @param event The events to trigger
     */
    protected void notifyEvent(String event) {
        if (isFrozen()) {
            return;
        }
        // Events reach the handler and the callbacks only while the provider is a StateHandler.
        // Under a SettingsList nothing is dispatched.
        StateHandler stateHandler = getStateHandler();
        if (stateHandler != null) {
            stateHandler.dispatchEvent(event);
            callbacks.notifyListeners(event);
        }
    }

    protected void dispatchEvent(String event) {
        notifyEvent(event);
    }

    protected void notifyPropertyChange(String event) {
        notifyEvent(event);
    }

    public void writeToParcel(Parcel dest, int flags) {
        StateParcelRegistry.write(getClass(), dest);
        dest.writeSerializable(product);
    }

    /**
     * Returns the Products for which this State is. If no product is set, the product of the
     * attached provider is returned.
     *
     * @return The Product for this State.
     */
    public final IMGLYProduct getProduct() {
        if (product == IMGLYProduct.UNKNOWN) {
            // With an UNKNOWN product and no provider attached, this throws NullPointerException.
            return getStateProvider().getProduct();
        }
        return product;
    }

    protected StateHandler getStateHandler() {
        StateProvider stateProvider = getStateProvider();
        if (stateProvider instanceof StateHandler) {
            return (StateHandler) stateProvider;
        } else {
            return null;
        }
    }

    protected StateProvider getStateProvider() {
        return handlerRef.get();
    }


    /**
     * Returns an other State from the attached provider
     *
     * @param stateClass The class of the state to find
     * @param <StateClass> The class of the state to return
     * @return the state found
     * @throws StateUnbindedException if this State is not attached
     */
    public <StateClass extends StateObservable<?>> StateClass getState(Class<StateClass> stateClass)
            throws StateUnbindedException {
        // Lookup order: the handler, then Settings through the provider, then a SettingsList, and
        // last a fresh instance from newInstance.
        StateProvider stateProvider = handlerRef.get();

        if (stateProvider == null) {
            throw new StateUnbindedException();
        }

        if (stateProvider instanceof StateHandler) {
            return ((StateHandler) stateProvider).getStateModel(stateClass);
        }

        if (Settings.class.isAssignableFrom(stateClass)) {
            return (StateClass) stateProvider.getSettings((Class) stateClass);
        }

        if (stateProvider instanceof SettingsList) {
            return ((SettingsList) stateProvider).getState(stateClass);
        }

        try {
            // Returns a new instance on every call; it is neither stored nor attached.
            return (StateClass) ((Class) stateClass).newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }


    public <StateClass extends StateObservable<?>> StateClass getStateModel(Class<StateClass> stateClass) {
        return getState(stateClass);
    }

    /**
     * Check if the current product got a specified feature.
     *
     * @param feature the feature to check
     * @return true if the product support it else false.
     */
    protected final boolean hasFeature2(Feature feature) {
        return getProduct().hasFeature(feature);
    }

    protected boolean hasSettings(Class<? extends Settings<?>> stateClass)
            throws StateUnbindedException {
        StateProvider stateProvider = handlerRef.get();

        if (stateProvider == null) {
            throw new StateUnbindedException();
        }

        if (stateProvider instanceof StateHandler) {
            return ((StateHandler) stateProvider).hasSettings(stateClass);
        }

        // Returns false whenever the provider is not a StateHandler.
        return false;
    }


    protected boolean hasNamedState(String stateName)
            throws StateUnbindedException {
        StateProvider stateProvider = handlerRef.get();

        if (stateProvider == null) {
            throw new StateUnbindedException();
        }

        if (stateProvider instanceof StateHandler) {
            return ((StateHandler) stateProvider).hasNamedState(stateName);
        }

        return false;
    }

    public boolean isFrozen() {
        return false;
    }

    protected boolean isAttachedToHandler() {
        return getStateProvider() instanceof StateHandler;
    }

    /**
     * Called when the State become attached to an StateProvider.
     */
    protected void onAttached() {
        // nothing to do;
    }

    /**
     * Called to check the config
     */
    protected void attach(StateProvider provider) {
        IMGLYProduct oldProduct = product;
        // The field takes the provider's product only after the check; the second product in the
        // message is the provider's.
        IMGLYProduct currentProduct = provider.getProduct();

        // A state that already carries a product can only join a provider of the same product. An
        // UNKNOWN state accepts any product.
        if (oldProduct != IMGLYProduct.UNKNOWN && currentProduct != oldProduct) {
            throw new IllegalArgumentException(
                    "Mixed Settings, found " + oldProduct + " Settings in " + currentProduct + " config");
        }
        product = currentProduct;

        // Only this path sets attached; attachToHandler leaves it unchanged.
        attached = true;
        handlerRef = new WeakReference<>(provider);
        onAttached();
    }

    /**
     * Called to check the config
     */
    protected void attachToHandler(StateHandler provider) {
        IMGLYProduct oldProduct = product;
        IMGLYProduct currentProduct = provider.getProduct();

        if (oldProduct != IMGLYProduct.UNKNOWN && currentProduct != oldProduct) {
            throw new IllegalArgumentException(
                    "Mixed Settings, found " + oldProduct + " Settings in " + currentProduct + " config");
        }
        product = currentProduct;

        handlerRef = new WeakReference<>(provider);
        onAttached();
        // Registration comes after onAttached, so the handler only sees a state whose attach hook
        // has already run.
        provider.registerState(this);
    }

    protected void detach() {
        StateProvider stateProvider = handlerRef.get();
        if (stateProvider instanceof StateHandler) {
            ((StateHandler) stateProvider).unregisterState(this);
        }

        // attached is not reset here.
        handlerRef = new WeakReference<>(null);
    }

    /**
     * List of SettingsListener
     */
    private static final class ObserverList extends CallbackCollection<SettingsListener> {


        /**
         * Callbacks run on the calling thread, in the collection's iteration order.
         */
        public void notifyListeners(String event) {
            Iterator<SettingsListener> iterator = iterator();
            while (iterator.hasNext()) {
                SettingsListener callbackItem = iterator.next();
                callbackItem.onSettingsChanged(event);
            }
        }
    }

    public static class StateUnbindedException extends RuntimeException {
        StateUnbindedException() {
            super("This stateClass model must be attach to a StateHandler before you can call this action");
        }
    }
}

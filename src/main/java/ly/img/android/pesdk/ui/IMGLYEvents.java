package ly.img.android.pesdk.ui;

import androidx.annotation.Keep;

import statechange.StateChangeEvent;

import eventaccess.EventAccessorGroup14;

import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.g_2;

/**
 * Event dispatcher that resolves the event accessor class for observed objects.
 */
public class IMGLYEvents extends ImglyEventDispatcher {

    /**
     * @param stateHandler the state handler for the events
     */
    @Keep
    public IMGLYEvents(StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    public void a(g_2 eventSource) {
        new StateChangeEvent(eventSource);
    }

    @Override
    protected Class<?> f(Object current) {
        // Step 1: Try to resolve exact class accessor
        Class<?> currentClass = current.getClass();
        // Resolves the accessor registered for the object's class, or for its nearest superclass
        // that has one.
        Class<?> accessor = EventAccessorGroup14.accessors.get(currentClass);
        // The first class with an entry wins, so a subclass entry takes precedence over those of
        // its parents.
        while (accessor == null) {
            // Step 2: Search all super classes
            currentClass = currentClass.getSuperclass();
            accessor = EventAccessorGroup14.accessors.get(currentClass);
            // Step 3: Stop at the top of the class hierarchy
            if (currentClass == null || currentClass == Object.class) {
                // Returns Object's own entry, or null when no class in the chain has one.
                return accessor;
            }
        }
        return accessor;
    }
}

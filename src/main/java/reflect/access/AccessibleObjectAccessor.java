package reflect.access;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

/**
 * Makes {@link AccessibleObject}s accessible, using an implementation
 * chosen by the running Java version.
 */
public abstract class AccessibleObjectAccessor {

    /**
     * Chosen once when the class is loaded: LegacyAccessor below Java 9, ModernAccessor from 9 on.
     * getInstance always returns this same object.
     */
    private static final AccessibleObjectAccessor IMPL =
            JavaVersion.getMajorJavaVersion() < 9
                    ? new LegacyAccessor() : new ModernAccessor();

    /**
     * Returns an {@link AccessibleObjectAccessor} based on
     * the current Java version.
     * @return an {@link AccessibleObjectAccessor} based on the current
     *   Java version.
     */
    public static AccessibleObjectAccessor getInstance() {
        return IMPL;
    }

    /**
     * Makes the {@link AccessibleObject} accessible.
     * @param object The affected {@link AccessibleObject}.
     */
    public abstract void makeAccessible(final AccessibleObject object);
}

// Stand-in for the IMG.LY SDK's ClassUtils (outside code): loads classes by name.
package ly.img.android.pesdk.utils;

import java.util.ArrayList;
import java.util.List;

public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * @return the named classes that are present and are subtypes of type, in the given order
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T>[] getImplementations(String[] classNames, Class<T> type) {
        List<Class<? extends T>> classes = new ArrayList<>();
        for (String className : classNames) {
            try {
                Class<?> found = Class.forName(className);
                if (type.isAssignableFrom(found)) {
                    classes.add((Class<? extends T>) found);
                }
            } catch (ClassNotFoundException ignored) {
                // Not part of this build.
            }
        }
        return classes.toArray(new Class[0]);
    }
}

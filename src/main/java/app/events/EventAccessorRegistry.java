/*
 * Forces class initialization of every event accessor group when this registry is first
 * initialized. The static block reads the static field only on each of the 22 EventAccessorGroup
 * classes and calls size() on it, discarding the result, so the JVM runs each group's static
 * initializer. The shared map reference is taken from $EventAccessorMap before any group is
 * touched.
 */
package app.events;

import java.util.HashMap;

import ly.img.android.events.$EventAccessorMap;

//Static registry for all generated EventAccessor maps
public final class EventAccessorRegistry {

    /**
     * Assigned once in the static block and publicly readable afterwards.
     */
    public static final HashMap<Class<?>, Class<?>> accessorMap;

    static {
        // Touch every event accessor map so that its class gets initialized
        accessorMap = $EventAccessorMap.a;
        eventgroup1.EventAccessorGroup1.only.size();
        eventgroup2.EventAccessorGroup2.only.size();
        eventgroup3.EventAccessorGroup3.only.size();
        eventgroup4.EventAccessorGroup4.only.size();
        eventgroup5.EventAccessorGroup5.only.size();
        eventgroup6.EventAccessorGroup6.only.size();
        eventgroup7.EventAccessorGroup7.only.size();
        eventgroup8.EventAccessorGroup8.only.size();
        eventgroup9.EventAccessorGroup9.only.size();
        eventgroup10.EventAccessorGroup10.only.size();
        $EventAccessorMap.a.size();
        eventgroup11.EventAccessorGroup11.only.size();
        eventgroup12.EventAccessorGroup12.only.size();
        eventgroup13.EventAccessorGroup13.only.size();
        eventgroup14.EventAccessorGroup14.only.size();
        eventgroup15.EventAccessorGroup15.only.size();
        eventgroup16.EventAccessorGroup16.only.size();
        eventgroup17.EventAccessorGroup17.only.size();
        eventgroup18.EventAccessorGroup18.only.size();
        eventgroup19.EventAccessorGroup19.only.size();
        eventgroup20.EventAccessorGroup20.only.size();
        eventgroup21.EventAccessorGroup21.only.size();
        eventgroup22.EventAccessorGroup22.only.size();
    }

}

/*
 * Holds one int constant, assigned in a static initializer.
 */
package app.resources.ids;

public final class ResIdsA {
    public static final int resourceId;

    static {
        resourceId = 2131034145;
    }
}

/*
 * Four int constants, each assigned once in a static initializer when the class loads.
 */
package app.resources.ids;

public final class ResIdsB {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;
    public static final int fourthId;

    static {
        firstId = 2131232363;
        secondId = 2131232365;
        thirdId = 2131232373;
        fourthId = 2131232374;
    }
}

/*
 * Four int constants set at class load. Their values are not in field order: thirdId is greater
 * than fourthId.
 */
package app.resources.ids;

public final class ResIdsC {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;
    public static final int fourthId;

    static {
        firstId = 2132017932;
        secondId = 2132017933;
        thirdId = 2132017935;
        fourthId = 2132017934;
    }
}

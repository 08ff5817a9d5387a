/*
 * Chooses a ViewFactory by type string. Unknown types get FlaggedTaskFactory(true), like
 * LABELS_LIST, and a null type throws NullPointerException in the string switch.
 */
package app.family;

public class ViewFactories {

    public static ViewFactory createViewFactory(String type) {
        switch (type) {
            case "ALBUMS_DETAILED":
                return new DefaultTaskFactory();
            case "PROVIDER_LABELS_LIST_NO_MENU":
                return new FlaggedTaskFactory(false);
            case "LABELS_LIST":
                return new FlaggedTaskFactory(true);
            case "LABELS_GRID":
                return new SimpleTaskFactory();
            default:
                return new FlaggedTaskFactory(true);
        }
    }

}

package itemresources;

/**
 * View types of the photo editor's option lists.
 */
public final class OptionViewTypes {
    private OptionViewTypes() {
    }

    public static final int QUICK_OPTION_ITEM = 1;
    public static final int SPACE_FILL_ITEM = 2;
}

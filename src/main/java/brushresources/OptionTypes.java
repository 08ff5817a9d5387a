package brushresources;

/**
 * View types of the brush tool's options.
 */
public final class OptionTypes {
    private OptionTypes() {
    }

    public static final int BRUSH_OPTION = 3;
}

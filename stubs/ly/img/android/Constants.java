// Stand-in for the IMG.LY SDK's Constants (outside code): the class names of the operations that
// make up the editor's render chain, in chain order.
package ly.img.android;

public final class Constants {

    public static final String[] DEFAULT_OPERATIONS = {
            "ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation",
            "ly.img.android.pesdk.backend.operator.rox.RoxFocusOperation",
            "ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation",
    };

    /** Operations added after the default chain; none in this build. */
    public static final String[] ROX_OPERATOR_CLASSES = {};

    private Constants() {
    }
}

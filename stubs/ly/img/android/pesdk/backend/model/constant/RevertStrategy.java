// Stand-in for the IMG.LY SDK's RevertStrategy (outside code): how a setting's value is saved for undo.
package ly.img.android.pesdk.backend.model.constant;

public enum RevertStrategy {
    /** Not saved, never reverted. */
    NONE,
    /** The value itself is kept (immutable values). */
    PRIMITIVE,
    /** A clone of the value is kept. */
    CLONE_REVERT,
    /** The value saves and reverts itself. */
    REVERTIBLE_INTERFACE,
    /** A list of layer settings, each saved with its own values. */
    SETTINGS_LIST_REVERT
}

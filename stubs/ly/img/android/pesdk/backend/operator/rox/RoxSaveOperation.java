// Stand-in for the IMG.LY SDK's RoxSaveOperation (outside code). No renderer here: it only counts
// who holds the low priority background encoding.
package ly.img.android.pesdk.backend.operator.rox;

public final class RoxSaveOperation {

    private static int lowPriorityHolders = 0;

    private RoxSaveOperation() {
    }

    public static synchronized void acquireLowPriorityBackgroundEncoding() {
        lowPriorityHolders++;
    }

    public static synchronized void releaseLowPriorityBackgroundEncoding() {
        if (lowPriorityHolders > 0) {
            lowPriorityHolders--;
        }
    }
}

// Stand-in for the IMG.LY SDK's discard dialog (outside code): asks whether to drop the changes,
// shown over the editor's anchor view, and reports the answer.
package ly.img.android.pesdk.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.gallavio.zefiro.R;

import java.util.WeakHashMap;

public class e_2 {

    /**
     * Told the user's answer: true when confirmed.
     */
    public interface Listener {
        void onResult(boolean confirmed);
    }

    private static final WeakHashMap<View, Dialog> shown = new WeakHashMap<>();

    private final Activity activity;
    private Listener listener;

    public e_2(Activity activity) {
        this.activity = activity;
    }

    protected int getMessage() {
        return R.string.pe4_discard_changes;
    }

    /**
     * Sets who is told the answer.
     */
    public e_2 d(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the dialog for the given anchor view.
     */
    public void e(final View anchor) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, (d, which) -> answer(anchor, true))
                .setNegativeButton(android.R.string.cancel, (d, which) -> answer(anchor, false))
                .setOnCancelListener(d -> answer(anchor, false))
                .create();
        shown.put(anchor, dialog);
        dialog.show();
    }

    private void answer(View anchor, boolean confirmed) {
        shown.remove(anchor);
        if (listener != null) {
            listener.onResult(confirmed);
        }
    }

    /**
     * Closes a dialog shown for the anchor view.
     *
     * @return true if one was open
     */
    public static boolean c(View anchor) {
        Dialog dialog = shown.remove(anchor);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return true;
        }
        return false;
    }
}

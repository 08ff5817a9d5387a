/*
 * Keeps a single status-bar notice for story transfers. Every show posts under the same id on one
 * low-importance channel, so a new message replaces the old one instead of stacking, and dismiss
 * cancels that id. The showing flag mirrors the last show or dismiss and is read and written under
 * the lock of the one eagerly built instance.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.altarel.IMP.ui.application.AppState;

/**
 * The one status-bar notice of the story transfers: show replaces its text, dismiss takes it away.
 */
public final class NotificationBar {

    private static final String CHANNEL = "story_transfers";
    /**
     * Shared by notify and cancel; both must use the same id for dismiss to remove what show
     * posted.
     */
    private static final int ID = 0x5707;
    private static final NotificationBar instance = new NotificationBar();

    private boolean showing;

    private NotificationBar() {
    }

    public static NotificationBar getInstance() {
        return instance;
    }

    public synchronized boolean isShowing() {
        return showing;
    }

    public synchronized void show(String message) {
        Context context = AppState.getInstance().getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not change its importance, so repeating this
        // on each show is harmless; the channel class needs API 26.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Story transfers",
                NotificationManager.IMPORTANCE_LOW));
        // BigTextStyle lets a long message expand past one line, while the content text is the
        // collapsed form.
        manager.notify(ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build());
        // Set only after notify returns, so a throwing call leaves the flag as it was.
        showing = true;
    }

    /** Shows the string resource's text. */
    public void showMessage(int messageRes) {
        // This method is not synchronized itself; the text is resolved first, and then show takes
        // the lock.
        show(AppState.getInstance().getApplication().getString(messageRes));
    }

    public synchronized void dismiss() {
        Context context = AppState.getInstance().getApplication();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
        // Cleared even if nothing was showing; cancelling an id that is not posted has no effect.
        showing = false;
    }

    public static void initialize() {
    }

    /** Takes the notice away when the story editor ends. */
    public static void release() {
        // Goes through the singleton, so it cancels the same id that show posted.
        instance.dismiss();
    }
}

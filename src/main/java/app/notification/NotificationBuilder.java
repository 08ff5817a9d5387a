/*
 * Wraps a NotificationCompat.Builder in a fluent facade: each setter forwards to the wrapped
 * builder and returns this, and build produces the Notification. setLargeIcon and setProgress also
 * turn a file path and a Progress object into the bitmap and the bar the builder needs.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.gallavio.util.Progress;

public class NotificationBuilder {

    private final NotificationCompat.Builder builder;

    private NotificationBuilder(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    /**
     * The given builder is stored, not copied, so changes made through the wrapper and changes
     * made directly on the original land on the same object.
     */
    public static NotificationBuilder wrap(NotificationCompat.Builder builder) {
        return new NotificationBuilder(builder);
    }

    public NotificationBuilder addAction(NotificationCompat.Action action) {
        this.builder.addAction(action);
        return this;
    }

    public Notification build() {
        return this.builder.build();
    }

    public NotificationBuilder setContentIntent(PendingIntent intent) {
        this.builder.setContentIntent(intent);
        return this;
    }

    public NotificationBuilder setDeleteIntent(PendingIntent intent) {
        this.builder.setDeleteIntent(intent);
        return this;
    }

    public NotificationBuilder setSubText(String subText) {
        this.builder.setSubText(subText);
        return this;
    }

    /**
     * Decodes the file on the calling thread; BitmapFactory returns null for a file it cannot
     * decode, which, like a null path, leaves no large icon.
     */
    public NotificationBuilder setLargeIcon(String thumbnailPath) {
        if(thumbnailPath != null) {
            Bitmap bm = BitmapFactory.decodeFile(thumbnailPath);
            this.builder.setLargeIcon(bm);
        } else {
            this.builder.setLargeIcon((Bitmap) null);
        }
        return this;
    }

    public NotificationBuilder setOngoing(boolean ongoing) {
        this.builder.setOngoing(ongoing);
        return this;
    }

    /**
     * The bar's maximum is fixed at 100, so getPercent is read as a value from 0 to 100; for
     * example, 40 fills 40 percent of the bar, and a null progress gives an indeterminate bar.
     */
    public NotificationBuilder setProgress(Progress progress) {
        if (progress != null) {
            this.builder.setProgress(100, progress.getPercent(), false);
        } else {
            this.builder.setProgress(100, 0, true);
        }
        return this;
    }

    public NotificationBuilder setIndeterminateProgress() {
        this.builder.setProgress(100, 0, true);
        return this;
    }

    public NotificationBuilder setSmallIcon(int smallIcon) {
        this.builder.setSmallIcon(smallIcon);
        return this;
    }

    public NotificationBuilder setContentText(String content) {
        this.builder.setContentText(content);
        return this;
    }

    /**
     * Replaces any style set earlier on the wrapped builder.
     */
    public NotificationBuilder setBigText(String text) {
        this.builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        return this;
    }

    public NotificationBuilder setContentTitle(String title) {
        this.builder.setContentTitle(title);
        return this;
    }

}

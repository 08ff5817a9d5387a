/*
 * Builds short custom toasts, centred vertically, from either a string or a string resource id,
 * and drops repeats of a message shown within about four seconds. The show methods check the
 * static recentMessages map, show the toast, then record the time under the message key, while
 * createToast bypasses the check entirely. An id and a string are separate keys, so the same text
 * given both ways is not treated as a repeat.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.res.LayoutIds;
import app.res.ResourceIds;

import com.altarel.util.IMPUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ToastHelper {
    private static Map<Object, Long> recentMessages;

    public static Toast createToast(Context context, int messageId) {
        return buildToast(context, null, messageId);
    }

    public static Toast createToast(Context context, String message) {
        return buildToast(context, message, 0);
    }

    private static Toast buildToast(Context context, String message, int messageId) {
        // Get toast layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(LayoutIds.toast, null);
        TextView messageView = (TextView)layout.findViewById(ResourceIds.toastMessage);

        // A non-empty string wins over the id; with neither, the text from the inflated layout is
        // kept.
        if (IMPUtil.isNotEmpty(message))
            messageView.setText(message);
        else if (messageId != 0)
            messageView.setText(messageId);

        // Create toast.
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        return toast;
    }

    private static void recordShown(Object messageKey) {
        if (recentMessages == null)
            recentMessages = new HashMap<Object, Long>();

        // Overwrites any earlier time for the same key, restarting its four-second window.
        recentMessages.put(messageKey, System.currentTimeMillis());
    }

    public static void showToast(Context context, int messageId) {
        if (wasRecentlyShown(messageId))
            return;

        createToast(context, messageId).show();
        recordShown(messageId);
    }

    public static void showToast(Context context, String message) {
        if (wasRecentlyShown(message))
            return;

        createToast(context, message).show();
        recordShown(message);
    }

    private static boolean wasRecentlyShown(Object messageKey) {
        if (recentMessages != null) {
            long now = System.currentTimeMillis();

            // Forget older toasts
            Iterator<Object> iterator = recentMessages.keySet().iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                // Anything older than 4 seconds is considered old
                long then = recentMessages.get(key);
                // Entries are pruned on every check. For a message shown at 0 ms, a repeat at 4000
                // ms is still suppressed because 4000 < 4000 is false, while one at 4001 ms is
                // pruned and shown again.
                if (then + 4000 < now)
                    iterator.remove();
            }

            // Was this message shown recently?
            if (recentMessages.containsKey(messageKey))
                return true;
        }

        return false;
    }

}

/*
 * Supplies the Firebase Cloud Messaging registration token as an asynchronous Task and logs a
 * debug line before each request; callers read the token from the Task's result.
 */
package app.family;

import app.platform.TokenProvider;

import com.gallavio.util.LogUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseTokenProvider implements TokenProvider {

    @Override
    public Task<String> getToken() {
        LogUtils.debug("AndroidGoogleCloudMessagingTokenProvider", "Retrieving firebase token");
        return FirebaseMessaging.getInstance().getToken();
    }
}

package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.gallavio.android.GCMMessageListenerService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * Data-only push messages: GCMMessageListenerService hands those with a type to GcmController,
 * which drops messages for another user and runs the type's handler (openurl opens the link;
 * an unknown type is only logged). One test: the app's singletons outlive a test in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageRulesTest {

    @Test
    public void onlyTypedMessagesForThisUserRunTheirHandler() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        receive(message("openurl", "someone-else"));
        assertNull("message for another user", app.getNextStartedActivity());
        receive(message("", null));
        assertNull("message without a type", app.getNextStartedActivity());
        receive(message("nosuchtype", null));
        assertNull("message of an unknown type", app.getNextStartedActivity());

        receive(message("openurl", null));
        Intent opened = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/news", opened.getDataString());
    }

    private static Map<String, String> message(String type, String userId) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("url", "https://example.org/news");
        if (userId != null) {
            data.put("userId", userId);
        }
        return data;
    }

    private static void receive(Map<String, String> data) {
        Robolectric.buildService(GCMMessageListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, null));
    }
}

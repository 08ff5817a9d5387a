/*
 * Push handler that opens a URL carried in push data: the factory methods build it, the
 * constructor logs the URL at debug level, and run hands the stored URL to the sync manager.
 */
package app.push;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.LogUtils;

import java.util.Map;

public class OpenUrlPushHandler implements Runnable {
        private static final String TAG_LOG = "OpenUrlPushHandler";

        private final String url;

        public static Runnable create(String url) {
            return new OpenUrlPushHandler( url );
        }

        public static Runnable fromPushData(Map<String, ? extends Object> data) {
            // A missing "url" entry gives a null URL; a non-String value throws ClassCastException
            // here.
            final String url = (String) data.get( "url" );
            return create( url );
        }

        private OpenUrlPushHandler(String url) {
            LogUtils.debug( TAG_LOG, () -> describeUrl( url ) );
            this.url = url;
        }

        private static String describeUrl(String url) {
            return "creating open url push handler with url " + url;
        }

        @Override
        public void run() {
            Controller.getInstance().getSyncManager().openUrl( this.url );
        }
    }

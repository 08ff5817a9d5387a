/*
 * Turns push data into a Runnable by reading its "type" entry as a Push constant and choosing a
 * handler for that type. Nothing runs at creation: unrecognised or unhandled types also yield a
 * Runnable that only logs a warning when run, so callers can execute any result the same way.
 */
package app.push;

import app.platform.ServiceLocator;

import com.gallavio.client.controller.push.AlveLinPushHandler;
import com.gallavio.client.controller.push.Push;
import com.gallavio.util.LogUtils;

import java.util.Map;

public class PushHandlerFactory {
    public static Runnable handlerFor(Map<String, ?> pushData) {
        final String rawType = (String) pushData.get( "type" );
        final Push typeCode;
        try {
            typeCode = Push.valueOf( rawType );
        } catch (Exception e) {
            return () -> logUnsupported( rawType );
        }
        switch (typeCode) {
            case subscription:
                return SubscriptionPushHandler.create();
            case wakeup:
                return new WakeupPushHandler();
            case label:
                final boolean hasLabelData = LabelPushHandler.hasLabelData( pushData );
                // A label push without label data falls back to a plain refresh.
                return hasLabelData ? new LabelPushHandler( pushData ) : RefreshPushHandler.create();
            case openurl:
                return OpenUrlPushHandler.fromPushData( pushData );
            case highlights:
                return new LabelPushHandler( pushData );
            case family:
            case familystatus:
                return PushHandlerFactory::runFamilyUpdate;
            case potd:
                return new AlveLinPushHandler( (String) pushData.get( "itemid" ) );
        }
        // Reached by Push constants not listed in the switch.
        return () -> logUnhandled( typeCode );
    }

    private static String unsupportedMessage(String rawType) {
        return String.format( "The push type %s is not supported, discarding it", rawType );
    }

    private static void logUnsupported(String rawType) {
        LogUtils.warn( "PushHandlerFactory", () -> unsupportedMessage( rawType ) );
    }

    private static void runFamilyUpdate() {
        ServiceLocator.getRefreshScheduler().onItemSelected( 1024 );
    }

    private static String unhandledMessage(Push type) {
        return "unable to handle push type " + type;
    }

    private static void logUnhandled(Push type) {
        LogUtils.warn( "PushHandlerFactory", () -> unhandledMessage( type ) );
    }
}

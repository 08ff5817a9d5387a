// Stand-in for the IMG.LY SDK's DebugInfo (outside code): where a call came from, for log lines.
package ly.img.android.pesdk.utils;

import android.util.Log;

public final class DebugInfo {
    private DebugInfo() {
    }

    /**
     * @return the caller of the method that calls this, as "Class.method(File:line)"
     */
    public static String callerInfo() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        return trace.length > 2 ? trace[2].toString() : "unknown";
    }

    public static String stackInfo() {
        return Log.getStackTraceString(new Throwable());
    }
}

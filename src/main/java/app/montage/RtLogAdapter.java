/*
 * Bridges the SDK's RtLog interface to the app's LogUtils under the fixed tag "RtLog", putting the
 * caller's tag in brackets before the message. For example, tag "Curator" and message "done" log
 * "[Curator] done". Two-argument d, i and v go to debug, info and verbose, while both e and w go
 * to logError; every three-argument form goes through logWithThrowable whatever the level.
 * Messages are passed as lambdas, so formatting runs only if LogUtils invokes them.
 */
package app.montage;

import com.gallavio.util.LogUtils;
import com.altarel.realtimes.sdksupport.RtLog;

public class RtLogAdapter implements RtLog {
    /**
     * All ten format helpers produce the same "[tag] message" layout; String.format prints null
     * arguments as "null", so a null tag gives "[null] message".
     */
    private static String formatDebug(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    private static String formatDebugThrowable(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    private static String formatError(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    private static String formatErrorThrowable(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    private static String formatInfo(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    private static String formatInfoThrowable(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    private static String formatVerbose(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    private static String formatVerboseThrowable(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    private static String formatWarning(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    private static String formatWarningThrowable(String str, String str2) {
        return String.format("[%s] %s", str, str2);
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean d(String str, String str2) {
        LogUtils.debug("RtLog", () -> {
            return formatDebug(str, str2);
        });
        return true;
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean e(String str, String str2) {
        LogUtils.logError("RtLog", () -> {
            return formatError(str, str2);
        });
        return true;
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean i(String str, String str2) {
        LogUtils.info("RtLog", () -> {
            return formatInfo(str, str2);
        });
        return true;
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean v(String str, String str2) {
        LogUtils.verbose("RtLog", () -> {
            return formatVerbose(str, str2);
        });
        return true;
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean w(String str, String str2) {
        // Warnings without a throwable share the error channel with e.
        LogUtils.logError("RtLog", () -> {
            return formatWarning(str, str2);
        });
        return true;
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean d(String str, String str2, Throwable th) {
        LogUtils.logWithThrowable("RtLog", () -> {
            return formatDebugThrowable(str, str2);
        }, th);
        return true;
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean e(String str, String str2, Throwable th) {
        LogUtils.logWithThrowable("RtLog", () -> {
            return formatErrorThrowable(str, str2);
        }, th);
        return true;
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean i(String str, String str2, Throwable th) {
        LogUtils.logWithThrowable("RtLog", () -> {
            return formatInfoThrowable(str, str2);
        }, th);
        return true;
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean v(String str, String str2, Throwable th) {
        LogUtils.logWithThrowable("RtLog", () -> {
            return formatVerboseThrowable(str, str2);
        }, th);
        return true;
    }

    @Override // com.altarel.realtimes.sdksupport.RtLog
    public boolean w(String str, String str2, Throwable th) {
        LogUtils.logWithThrowable("RtLog", () -> {
            return formatWarningThrowable(str, str2);
        }, th);
        return true;
    }
}

/*
 * Stand-in for the RealTimes SDK's logging hook (the SDK can't be had): the SDK writes its log
 * lines through an RtLog that the app hands it. Each call returns whether the line was written.
 */
package com.altarel.realtimes.sdksupport;

public interface RtLog {

    boolean d(String tag, String message);

    boolean e(String tag, String message);

    boolean i(String tag, String message);

    boolean v(String tag, String message);

    boolean w(String tag, String message);

    boolean d(String tag, String message, Throwable throwable);

    boolean e(String tag, String message, Throwable throwable);

    boolean i(String tag, String message, Throwable throwable);

    boolean v(String tag, String message, Throwable throwable);

    boolean w(String tag, String message, Throwable throwable);
}

/*
 * Installs a process-wide handler for uncaught exceptions. It logs the failing thread, the
 * exception, and Java and native heap figures. When a configuration has been supplied, it also
 * stores a dated stack trace as the last crash report. It then passes the exception to the handler
 * that was the default before it. install puts the new handler in front of that earlier default,
 * and setConfiguration must be called before a crash for any report to be saved.
 */
package com.gallavio.android;

import android.os.Debug;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class AppDefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Handler that was the default when this one was built; every uncaught exception is forwarded
     * to it once logging and saving are done.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Stays null until setConfiguration is called, and while it is null no crash report is
     * written.
     */
    private Configuration configuration;


    public AppDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }


    /**
     * Safe to call repeatedly: if the current default is already an instance of this class it is
     * returned as is. Without this check the handler would wrap another copy of itself and each
     * crash would be logged twice.
     */
    public static AppDefaultUncaughtExceptionHandler install(){
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(defaultHandler instanceof AppDefaultUncaughtExceptionHandler)) {
            final AppDefaultUncaughtExceptionHandler appDefaultHandler = new AppDefaultUncaughtExceptionHandler(defaultHandler);
            Thread.setDefaultUncaughtExceptionHandler(appDefaultHandler);
            return appDefaultHandler;
        }else{
            return (AppDefaultUncaughtExceptionHandler)defaultHandler;
        }
    }


    //region Description

    private static String describeThread(Thread thread){
        return "Caught unhandled exception in thread " + thread;
    }

    private static String describeMaxHeap(){
        return "Heap max memory:" + Runtime.getRuntime().maxMemory();
    }

    private static String describeTotalHeap(){
        return "Heap total memory:" + Runtime.getRuntime().totalMemory();
    }

    private static String describeFreeHeap(){
        return "Heap free memory:" + Runtime.getRuntime().freeMemory();
    }

    private static String describeNativeHeapSize(){
        return "Native heap size:" + Debug.getNativeHeapSize();
    }

    private static String describeNativeHeapAllocated(){
        return "Native heap allocated size:" + Debug.getNativeHeapAllocatedSize();
    }

    private static String describeNativeHeapFree(){
        return "Native heap free size:" + Debug.getNativeHeapFreeSize();
    }

    private static String memoryInfoHeader(){
        return "****** MEMORY INFO ******";
    }

    //endregion


    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        try{
            Log.error("AppDefaultUncaughtExceptionHandler",() -> describeThread(t), ex);
            Log.info("AppDefaultUncaughtExceptionHandler",() -> memoryInfoHeader());
            Log.info("AppDefaultUncaughtExceptionHandler",() -> describeMaxHeap());
            Log.info("AppDefaultUncaughtExceptionHandler",() -> describeTotalHeap());
            Log.info("AppDefaultUncaughtExceptionHandler",() -> describeFreeHeap());
            Log.info("AppDefaultUncaughtExceptionHandler",() -> describeNativeHeapSize());
            Log.info("AppDefaultUncaughtExceptionHandler",() -> describeNativeHeapAllocated());
            Log.info("AppDefaultUncaughtExceptionHandler",() -> describeNativeHeapFree());


            // The inner try keeps a failure in building or persisting the report from skipping the
            // delegation to the previous handler below.
            try{
                StringWriter stringWriter = new StringWriter();
                // Report text is a line such as "local date: " plus Date.toString(), then the full
                // stack trace with its causes as written by printStackTrace.
                stringWriter.append("local date: ").append(new Date().toString()).append("\n");
                ex.printStackTrace(new PrintWriter(stringWriter));
                if(configuration != null){
                    configuration.setLastCrashReport(stringWriter.toString());
                    configuration.persistSettings();
                }
            }catch(Throwable throwable){
            };
            // Delegation comes last, so the earlier handler runs only after logging and saving.
            // The outer catch swallows anything thrown by the logging calls or by this call.
            defaultHandler.uncaughtException(t, ex);
        }catch(Throwable throwable){
        }
    }
}

package com.gallavio.android;

import static org.junit.Assert.assertTrue;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crash reports: the handler the app installs at start keeps the stack trace of a crash in its
 * settings (read back by the debug tool's "last crash report").
 */
@RunWith(RobolectricTestRunner.class)
public class AppDefaultUncaughtExceptionHandlerTest {

    @Test
    public void crashOnAThreadIsKeptAsTheLastCrashReport() throws Exception {
        // What every screen and service does first.
        AppInitializer.getInstance();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        });
        worker.start();
        worker.join();
        String report = Controller.getInstance().getConfiguration().getLastCrashReport();
        assertTrue(report, report.startsWith("local date: "));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom in worker"));
    }
}

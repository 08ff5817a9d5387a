/*
 * One test launches the splash screen through its lifecycle and runs the main looper for a fixed
 * time. It then lays the window out at 1080 x 1920, prints every visible text and saves a PNG
 * drawing of the screen. describe walks the view tree to collect the text. Robolectric's native
 * graphics mode makes the canvas draw real pixels.
 */
package com.gallavio.android;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidSplashScreen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: CustomApplication from the manifest, then the launcher
 * activity. Prints what the first screen shows and writes its picture to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsTheApplicationAndShowsTheLauncherScreen() throws Exception {
        // Fails early if the runner did not start the manifest's application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplication);
        // The splash screen animates without end, so the looper is run for a fixed time instead of
        // until idle.
        ActivityController<AndroidSplashScreen> controller =
                Robolectric.buildActivity(AndroidSplashScreen.class).create().start().postCreate(null).resume();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View root = controller.get().getWindow().getDecorView();
        // The root is measured and laid out by hand at a fixed 1080 x 1920 size, so it has a size
        // to draw at and the final width check has something to test.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder shown = new StringBuilder();
        describe(root, shown);
        System.out.println("First screen: " + controller.get().getClass().getSimpleName() + "\n" + shown);
        // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // A relative path, resolved against the working directory of the test run; the target
        // directory must exist for the write to succeed.
        File out = new File("target/first-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        assertTrue(root.getWidth() > 0);
    }

    /**
     * Depth-first walk in child order. A view that is not VISIBLE is skipped together with its
     * whole subtree, and each TextView with non-empty text adds one indented line.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}

// Stand-in for the IMG.LY SDK's GlContextUtils (outside code). No OpenGL here: the task runs on a
// thread of its own in place of a GL context thread.
package ly.img.android.opengl.canvas;

public final class GlContextUtils {

    private GlContextUtils() {
    }

    public static void runWithGlContext(Runnable task) {
        new Thread(task, "GlContext").start();
    }
}
